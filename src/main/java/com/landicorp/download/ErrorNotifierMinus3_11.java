/*
 * Runs once and reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the download's callback, and does
 * nothing when the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_11 extends Thread {
    ErrorNotifierMinus3_11(download self) {
        downloadProxy = self;
    }

    private download downloadProxy;

    @Override
    public final void run() {
        if (downloadProxy.callback != null) {
            downloadProxy.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
