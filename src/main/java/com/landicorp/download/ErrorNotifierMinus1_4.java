/*
 * When run, passes DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE to the held download's callback, and
 * checks for null first so that nothing is called without one.
 */
package com.landicorp.download;

final class ErrorNotifierMinus1_4 extends Thread {
    private download downloadTarget;

    ErrorNotifierMinus1_4(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        }
    }
}
