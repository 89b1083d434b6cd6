/*
 * Runs once to send DOWNLOAD_ERROR_HANDSHARK_FAILED to the referenced download's callback, and the
 * run becomes a no-op when the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_8 extends Thread {
    ErrorNotifierMinus3_8(download downloadRef) {
        downloadRef_instance = downloadRef;
    }
    private download downloadRef_instance;

    @Override
    public final void run() {
        if (downloadRef_instance.callback != null) {
            downloadRef_instance.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
