/*
 * When run, passes DOWNLOAD_ERROR_HANDSHARK_FAILED to the target download's callback, and does
 * nothing when no callback has been set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_4 extends Thread {
    ErrorNotifierMinus3_4(download downloadInstance) {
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
