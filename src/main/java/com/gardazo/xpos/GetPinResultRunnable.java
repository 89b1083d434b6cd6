/*
 * Runnable that delivers its Hashtable of PIN results to service.listener.onReturnGetPinResult,
 * reading the listener only when run executes.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Returns PIN result
 */
final class GetPinResultRunnable implements Runnable {

    private QPOSService service;
    private final Hashtable pinResult;

    GetPinResultRunnable(QPOSService service, Hashtable pinResult) {
        this.service = service;
        this.pinResult = pinResult;
    }

    @Override
    public final void run() {
        service.listener.onReturnGetPinResult(pinResult);
    }
}
