package com.gardazo.xpos;

/**
 * Empty task (no operation)
 */
final class NoopTaskOne implements Runnable {


    /**
     * The argument is ignored, so passing null is harmless here.
     */
    NoopTaskOne(QPOSService service) {
    }

    @Override
    public final void run() {
    }
}
