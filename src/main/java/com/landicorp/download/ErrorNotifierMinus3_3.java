/*
 * Reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the given download's callback when started, and skips
 * the call if the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_3 extends Thread {
    ErrorNotifierMinus3_3(download dl) {
        downloadInstance = dl;
    }
    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
