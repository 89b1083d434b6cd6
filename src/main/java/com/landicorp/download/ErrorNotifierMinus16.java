/*
 * When started, sends DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED to the download's callback, which
 * is read when the thread runs, and skips a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus16 extends Thread {
    ErrorNotifierMinus16(download downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
        }
    }
}
