/*
 * Runnable that calls service.listener.onRequestTime on whichever thread executes it.
 */
package com.gardazo.xpos;

/**
 * Requests time information from callback interface
 */
final class TimeRequestRunnable implements Runnable {

    private QPOSService service;

    TimeRequestRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.listener.onRequestTime();
    }
}
