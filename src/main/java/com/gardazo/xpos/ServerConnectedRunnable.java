package com.gardazo.xpos;

/**
 * Asks the callback interface whether the server is connected
 */
final class ServerConnectedRunnable implements Runnable {

    private QPOSService service;

    ServerConnectedRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // The listener is read when run, so the current one answers.
        service.listener.onRequestIsServerConnected();
    }
}
