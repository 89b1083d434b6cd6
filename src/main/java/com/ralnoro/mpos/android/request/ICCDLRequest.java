/*
 * Holds one time-out string, stored and returned unchanged and null until setTimeOut is called.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class ICCDLRequest implements IRequest{
    private String timeOut;

    public String getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
    
}
