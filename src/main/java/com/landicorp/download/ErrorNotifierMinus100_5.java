/*
 * When run, hands DOWNLOAD_ERROR_UNKNOWN_ERROR to the stored download's callback, and the callback
 * is read at run time, not at construction.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100_5 extends Thread {
    ErrorNotifierMinus100_5(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
