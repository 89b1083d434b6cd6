/*
 * Holds the last four PAN digits and a PIN format code as strings. Neither setter checks length or
 * content, so a value of any length is stored.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class PinRequest implements IRequest{
    private String last4DegitPan;
    private String pinFormart;
    
    public String getLast4DegitPan() {
        return last4DegitPan;
    }
    public void setLast4DegitPan(String last4DegitPan) {
        this.last4DegitPan = last4DegitPan;
    }
    public String getPinFormart() {
        return pinFormart;
    }
    public void setPinFormart(String pinFormart) {
        this.pinFormart = pinFormart;
    }
    
}
