/*
 * Runnable that calls service.listener.onRequestQposConnected on whichever thread executes it.
 */
package com.gardazo.xpos;

/**
 * Reports successful QPOS device connection
 */
final class QposConnectedRunnable implements Runnable {

    private QPOSService service;

    QposConnectedRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.listener.onRequestQposConnected();
    }
}
