/*
 * Runs a Looper on its own thread and publishes a handler bound to that looper through the owning
 * download.
 */
package com.landicorp.download;

import android.os.Looper;

final class MessageLoopThread extends Thread {
    download loopOwner;

    private MessageLoopThread(download callerProcess) {
        loopOwner = callerProcess;
    }

    @Override
    public final void run() {
        Looper.prepare();
        // The handler is built after Looper.prepare because it binds to this thread's looper, and
        // loopOwner.handler is set only once run starts.
        loopOwner.handler = new MessageLoopHandler(this);
        Looper.loop();
    }

    // Package-level entry to the private constructor; the byte is ignored.
    MessageLoopThread(download callerProcess, byte unused) {
        this(callerProcess);
    }
}
