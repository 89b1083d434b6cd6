/*
 * Sends a staged request 500 ms after RequestFactory.sendRequestParams has sent a power-management
 * command first. On finishing it sends the shared pendingParams under the stored request code,
 * then clears them.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.CountDownTimer;

import com.ralnoro.mpos.android.utils.ProtocolMapping;

final class RequestResendTimer extends CountDownTimer {

    private int requestCode;

    RequestResendTimer(long millisInFuture, long countDownInterval, int requestCode) {
        super(500, 500);
        this.requestCode = requestCode;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        
    }

    @Override
    public void onFinish() {
        // The payload is read when the timer fires, so anything staged in the meantime is sent in
        // its place.
        RequestFactory.btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), RequestFactory.pendingParams);
        RequestFactory.pendingParams = "";
        this.cancel();
    }


}
