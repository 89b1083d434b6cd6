/*
 * Holds the fields of one callback delivery: the target callback, a byte payload, a numeric code
 * and details text.
 */
package com.landicorp.emv.comm.api;

public class AudioJackCallBackParams
{
    public CommunicationCallBack cb = null;
    public byte[] data = null;
    public int code = 0;
    public String details = null;

    public AudioJackCallBackParams(AudioJackCallBackHandler handler, CommunicationCallBack cb) {
        this.cb = cb;
    }
}
