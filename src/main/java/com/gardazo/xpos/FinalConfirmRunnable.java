package com.gardazo.xpos;

/**
 * Asks for final confirmation before completing action
 */
final class FinalConfirmRunnable implements Runnable {

    private QPOSService service;

    FinalConfirmRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The listener is read when run, not when built.
        service.listener.onRequestFinalConfirm();
    }
}
