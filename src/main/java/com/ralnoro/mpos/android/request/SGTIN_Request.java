/*
 * Holds one sgTin string, set and read unchanged through setsgTin and getsgTin.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class SGTIN_Request implements IRequest {

    private String sgTin;

    public String getsgTin() {
        return sgTin;
    }

    public void setsgTin(String sgTin) {
        this.sgTin = sgTin;
    }
}
