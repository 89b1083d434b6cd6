package com.gardazo.xpos;

/**
 * Informs callback interface that QPOS device is waiting for user action
 */
final class WaitingUserRunnable implements Runnable {

    private QPOSService service;

    WaitingUserRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The listener is read when run, not when built.
        service.listener.onRequestWaitingUser();
    }
}
