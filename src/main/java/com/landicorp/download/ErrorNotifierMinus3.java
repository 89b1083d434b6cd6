/*
 * When started, reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the download's callback, and makes no
 * call if no callback is set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3 extends Thread {
    private download downloadTarget;

    ErrorNotifierMinus3(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
