/*
 * When run, hands DOWNLOAD_ERROR_HANDSHARK_FAILED to the download's callback, reading that
 * callback at run time and skipping the call if null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_14 extends Thread {
    ErrorNotifierMinus3_14(download downloadInstance) {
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
