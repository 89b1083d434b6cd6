/*
 * Runnable whose constructor ignores the service and whose run does nothing.
 */
package com.gardazo.xpos;

/**
 * Another no-operation task
 */
final class NoopTaskTwo implements Runnable {


    NoopTaskTwo(QPOSService service) {
    }

    @Override
    public final void run() {
    }
}
