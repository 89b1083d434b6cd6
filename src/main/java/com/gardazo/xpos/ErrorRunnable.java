/*
 * Runnable that reports its stored Error through service.listener.onError on whichever thread
 * executes it.
 */
package com.gardazo.xpos;

/**
 * Reports an error to the callback interface
 */
final class ErrorRunnable implements Runnable {

    private QPOSService service;
    private final QPOSService.Error error;

    ErrorRunnable(QPOSService service, QPOSService.Error error) {
        this.service = service;
        this.error = error;
    }

    @Override
    public final void run() {
        service.listener.onError(error);
    }
}
