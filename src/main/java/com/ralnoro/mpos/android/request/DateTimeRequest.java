/*
 * Holds a single date-time string, set and read through its accessors and passed on unchanged.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class DateTimeRequest implements IRequest {
    private String dtime;

    public String getDtime() {
        return dtime;
    }

    public void setDtime(String dtime) {
        this.dtime = dtime;
    }
}
