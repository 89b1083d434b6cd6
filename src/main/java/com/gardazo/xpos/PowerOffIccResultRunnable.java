/*
 * Runnable that reports the stored power-off success flag through
 * service.listener.onReturnPowerOffIccResult on the thread that runs it.
 */
package com.gardazo.xpos;

/**
 * Returns power-off icc (smart card) result
 */
final class PowerOffIccResultRunnable implements Runnable {

    private QPOSService service;
    private final boolean success;

    PowerOffIccResultRunnable(QPOSService service, boolean success) {
        this.service = service;
        this.success = success;
    }

    @Override
    public final void run() {
        service.listener.onReturnPowerOffIccResult(success);
    }
}
