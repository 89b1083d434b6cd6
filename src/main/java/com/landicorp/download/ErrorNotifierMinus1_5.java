/*
 * Runs once and reports DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE to the download's callback, and
 * skips the call when the callback field is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus1_5 extends Thread {
    ErrorNotifierMinus1_5(download downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        }
    }
}
