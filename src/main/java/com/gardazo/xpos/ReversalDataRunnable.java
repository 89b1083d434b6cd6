/*
 * Runnable that passes its stored string to service.listener.onReturnReversalData on whichever
 * thread executes it.
 */
package com.gardazo.xpos;

/**
 * Returns reversal data in string format
 */
final class ReversalDataRunnable implements Runnable {

    private QPOSService service;
    private final String data;

    ReversalDataRunnable(QPOSService service, String data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public final void run() {
        service.listener.onReturnReversalData(data);
    }
}
