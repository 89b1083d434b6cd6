/*
 * Runs once and passes DOWNLOAD_ERROR_SUSPEND_OK to the download's error callback, and does
 * nothing when no callback is registered.
 */
package com.landicorp.download;

final class ErrorNotifierMinus14 extends Thread {
    ErrorNotifierMinus14(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }
    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_SUSPEND_OK);
        }
    }
}
