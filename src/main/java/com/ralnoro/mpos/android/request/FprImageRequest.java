/*
 * Holds a time-out and an attempt count as ints, both 0 until set. The setters store any int,
 * including negatives, without range checks.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class FprImageRequest implements IRequest{
    private int timeOut;
    private int noOfAttempts;
    
    public int getTimeOut() {
        return timeOut;
    }
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
    public int getNoOfAttempts() {
        return noOfAttempts;
    }
    public void setNoOfAttempts(int noOfAttempts) {
        this.noOfAttempts = noOfAttempts;
    }
}
