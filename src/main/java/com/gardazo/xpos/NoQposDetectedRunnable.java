package com.gardazo.xpos;

/**
 * Reports when no QPOS device is detected
 */
final class NoQposDetectedRunnable implements Runnable {

    private QPOSService service;

    NoQposDetectedRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The listener is read when run, so the current one is notified.
        service.listener.onRequestNoQposDetected();
    }
}
