/*
 * Reports DOWNLOAD_ERROR_UNKNOWN_ERROR to the held download's callback when the thread runs, and
 * skips the call for a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100_8 extends Thread {
    ErrorNotifierMinus100_8(download downloadProc) {
        this.downloadProc = downloadProc;
    }
    private download downloadProc;

    @Override
    public final void run() {
        if (downloadProc.callback != null) {
            downloadProc.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
