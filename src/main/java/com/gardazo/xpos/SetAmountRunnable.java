/*
 * Runnable that calls service.listener.onRequestSetAmount on whichever thread executes it.
 */
package com.gardazo.xpos;

/**
 * Requests amount setup from callback interface
 */
final class SetAmountRunnable implements Runnable {

    private QPOSService service;

    SetAmountRunnable(QPOSService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.listener.onRequestSetAmount();
    }
}
