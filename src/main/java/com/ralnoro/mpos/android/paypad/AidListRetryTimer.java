/*
 * Sends one staged AID-list entry after a one-second delay, once a power-management command has
 * gone out first. On finishing it sends RequestFactory's shared pendingParams under the stored
 * request code. When Utilities.usb_bt is set it then starts the shared timeout timer.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.CountDownTimer;

import com.ralnoro.mpos.android.utils.ProtocolMapping;
import com.ralnoro.mpos.android.utils.Utilities;

final class AidListRetryTimer extends CountDownTimer {

    private int requestCode;

    AidListRetryTimer(RequestFactory requestFactory, long millisInFuture, long countDownInterval, int requestCode) {
        super(1000, 1000);
        this.requestCode = requestCode;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        
    }

    @Override
    public void onFinish() {
        RequestFactory.btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), RequestFactory.pendingParams);
        
        if(Utilities.usb_bt){
            RequestFactory.publicKeyTimer.start();
        }
        
        // The entry has already been sent, so the staged payload is cleared and a later send
        // cannot pick it up again.
        RequestFactory.pendingParams = "";
        this.cancel();
    }


}
