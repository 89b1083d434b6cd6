/*
 * Reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the referenced download's callback from its own
 * thread, and does nothing if none is set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_13 extends Thread {
    ErrorNotifierMinus3_13(download self) {
        downloadRef = self;
    }
    private download downloadRef;

    @Override
    public final void run() {
        if (downloadRef.callback != null) {
            downloadRef.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
