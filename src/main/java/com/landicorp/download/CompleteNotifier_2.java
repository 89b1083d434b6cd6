/*
 * Calls onDownloadComplete on the stored download's callback from its own thread, and does nothing
 * when no callback is set.
 */
package com.landicorp.download;

final class CompleteNotifier_2 extends Thread {
    CompleteNotifier_2(download ownerDownload) {
        this.ownerDownload = ownerDownload;
    }
    private download ownerDownload;

    @Override
    public final void run() {
        if (ownerDownload.callback != null) {
            ownerDownload.callback.onDownloadComplete();
        }
    }
}
