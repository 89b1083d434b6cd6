/*
 * Runnable that carries four power-on results (a success flag, a status text, an arpc string and
 * an int code) and passes them unchanged to service.listener.onReturnPowerOnIccResult when run.
 */
package com.gardazo.xpos;

/**
 * Returns power-on icc (smart card) result
 */
final class PowerOnIccResultRunnable implements Runnable {

    private QPOSService service;
    private final boolean success;
    private final String statusText;
    private final String arpc;
    private final int code;

    PowerOnIccResultRunnable(QPOSService service, boolean success, String statusText, String arpc, int code) {
        this.service = service;
        this.success = success;
        this.statusText = statusText;
        this.arpc = arpc;
        this.code = code;
    }

    @Override
    public final void run() {
        service.listener.onReturnPowerOnIccResult(success, statusText, arpc, code);
    }
}
