/*
 * Runnable that passes its stored Display value to service.listener.onRequestDisplay, looking the
 * listener up only when run executes.
 */
package com.gardazo.xpos;

/**
 * Delivers display messages to callback interface
 */
final class DisplayRunnable implements Runnable {

    private QPOSService service;
    private final QPOSService.Display display;

    DisplayRunnable(QPOSService service, QPOSService.Display display) {
        this.service = service;
        this.display = display;
    }

    @Override
    public final void run() {
        service.listener.onRequestDisplay(display);
    }
}
