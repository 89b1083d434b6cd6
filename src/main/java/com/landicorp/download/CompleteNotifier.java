/*
 * When run, reports download completion to the owner's callback, and does nothing if that callback
 * is null.
 */
package com.landicorp.download;

final class CompleteNotifier extends Thread {
    private download owner;

    CompleteNotifier(download downloadRef) {
        owner = downloadRef;
    }

    @Override
    public final void run() {
        if (owner.callback != null) {
            owner.callback.onDownloadComplete();
        }
    }
}
