/*
 * Thread that prepares a Looper, creates a QposMessageHandler bound to it, stores that handler in
 * service.handler and then blocks in Looper.loop. service.handler stays unset until run has
 * reached that point.
 */
package com.gardazo.xpos;

import android.os.Looper;

/**
 * Looper thread for handling background tasks
 */
final class QposLooperThread extends Thread {

    QPOSService service;

    private QposLooperThread(QPOSService service) {
        this.service = service;
    }

    QposLooperThread(QPOSService service, byte ignored) {
        this(service);
    }

    @Override
    public final void run() {
        super.run();
        Looper.prepare();
        service.handler = new QposMessageHandler(this);
        Looper.loop();
    }
}
