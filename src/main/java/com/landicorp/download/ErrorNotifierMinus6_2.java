/*
 * Runs once and passes DOWNLOAD_ERROR_DEVICE_NOT_OPEN to the referenced download's callback, and
 * does nothing if none is set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus6_2 extends Thread {
    ErrorNotifierMinus6_2(download self) {
        downloadRef = self;
    }
    private download downloadRef;

    @Override
    public final void run() {
        if (downloadRef.callback != null) {
            downloadRef.callback.onDownloadError(download.DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
        }
    }
}
