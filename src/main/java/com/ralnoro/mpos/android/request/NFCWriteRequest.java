/*
 * Holds the data to write and a time-out, both strings stored exactly as passed and null until
 * their setters run.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCWriteRequest implements IRequest{
    private String nfcData;
    private String timeOut;
    
    public String getNfcData() {
        return nfcData;
    }
    public void setNfcData(String nfcData) {
        this.nfcData = nfcData;
    }

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }

}
