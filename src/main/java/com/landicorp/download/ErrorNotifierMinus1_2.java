/*
 * When started, sends DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE to the download's callback, and does
 * nothing if no callback is present at run time.
 */
package com.landicorp.download;

final class ErrorNotifierMinus1_2 extends Thread {
    ErrorNotifierMinus1_2(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        }
    }
}
