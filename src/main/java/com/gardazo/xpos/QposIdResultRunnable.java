/*
 * Runnable that passes its stored Hashtable unchanged to service.listener.onQposIdResult on the
 * thread that runs it.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Passes QPOS ID result to callback interface
 */
final class QposIdResultRunnable implements Runnable {

    private QPOSService service;
    private final Hashtable result;

    QposIdResultRunnable(QPOSService service, Hashtable result) {
        this.service = service;
        this.result = result;
    }

    @Override
    public final void run() {
        service.listener.onQposIdResult(result);
    }
}
