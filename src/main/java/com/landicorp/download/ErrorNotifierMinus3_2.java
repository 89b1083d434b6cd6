/*
 * When run, sends DOWNLOAD_ERROR_HANDSHARK_FAILED to the download's callback, and a null callback,
 * checked as the thread runs, means no call.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_2 extends Thread {
    ErrorNotifierMinus3_2(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
