/*
 * Holds a single stopTransaction string value, which is null until setStopTransaction is called
 * and is never checked.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class StopTransaction implements IRequest{
    private String stopTransaction;
    public String getStopTransaction() {
        return stopTransaction;
    }
    public void setStopTransaction(String stopTransaction) {
        this.stopTransaction = stopTransaction;
    }
    
}
