/*
 * Fires once, 1.5 seconds after start, and reports a fixed failure response through
 * DeviceResponse, unless a device reply makes RequestFactory cancel it first.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.CountDownTimer;

final class AidListTimeoutTimer extends CountDownTimer {

    AidListTimeoutTimer(RequestFactory requestFactory, long millisInFuture, long countDownInterval) {
        super(1500, 1500);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        
    }

    @Override
    public void onFinish() {
        DeviceResponse.getInstance().createFailureResponse("2308", "01", "3031");
    }
}
