package com.landicorp.emv.comm.api;

/**
 * One per posted message; the message type decides which fields are set.
 */
public class AudioJackManager$CallBackHandler$CallBackParams
{
    public CommunicationCallBack cb = null;
    public byte[] data = null;
    public int code = 0;
    public String details = null;

    public AudioJackManager$CallBackHandler$CallBackParams(AudioJackManager$CallBackHandler handler, CommunicationCallBack cb) {
        this.cb = cb;
    }
}
