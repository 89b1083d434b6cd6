/*
 * Runnable that hands its stored string to service.listener.onRequestOnlineProcess on whichever
 * thread executes it.
 */
package com.gardazo.xpos;

/**
 * Delivers online processing request with data
 */
final class OnlineProcessRunnable implements Runnable {

    private QPOSService service;
    private final String data;

    OnlineProcessRunnable(QPOSService service, String data) {
        this.service = service;
        this.data = data;
    }

    @Override
    public final void run() {
        service.listener.onRequestOnlineProcess(data);
    }
}
