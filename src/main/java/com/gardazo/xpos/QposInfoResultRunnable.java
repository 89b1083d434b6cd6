/*
 * Runnable that passes its stored information Hashtable unchanged to
 * service.listener.onQposInfoResult on the thread that runs it.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Sends QPOS device information result to callback
 */
final class QposInfoResultRunnable implements Runnable {

    private QPOSService service;
    private final Hashtable info;

    QposInfoResultRunnable(QPOSService service, Hashtable information) {
        this.service = service;
        this.info = information;
    }

    @Override
    public final void run() {
        service.listener.onQposInfoResult(info);
    }
}
