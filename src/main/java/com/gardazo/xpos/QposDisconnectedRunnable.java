/*
 * Runnable that calls service.listener.onRequestQposDisconnected on whichever thread executes it.
 */
package com.gardazo.xpos;

/**
 * Reports QPOS device disconnection event
 */
final class QposDisconnectedRunnable implements Runnable {

    private QPOSService service;

    QposDisconnectedRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.listener.onRequestQposDisconnected();
    }
}
