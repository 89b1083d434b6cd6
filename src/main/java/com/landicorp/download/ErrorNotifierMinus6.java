/*
 * When started, reports DOWNLOAD_ERROR_DEVICE_NOT_OPEN to the download's callback, and makes no
 * call when that callback is null at run time.
 */
package com.landicorp.download;

final class ErrorNotifierMinus6 extends Thread {
    ErrorNotifierMinus6(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
        }
    }
}
