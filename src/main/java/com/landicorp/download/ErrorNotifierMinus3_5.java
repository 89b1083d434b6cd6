/*
 * Runs once and reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the download's callback, which is read
 * at run time and skipped when null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_5 extends Thread {
    ErrorNotifierMinus3_5(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
