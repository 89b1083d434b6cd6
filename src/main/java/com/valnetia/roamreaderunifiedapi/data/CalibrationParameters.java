package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

/**
 * Audio channel settings found by calibration, handed back to initialize.
 */
public class CalibrationParameters {
    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public final CommParameter getParams() {
        return params;
    }
}
