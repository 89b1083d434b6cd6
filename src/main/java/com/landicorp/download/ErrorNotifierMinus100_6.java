/*
 * Runs once to report DOWNLOAD_ERROR_UNKNOWN_ERROR through the given download's callback, and a
 * null callback makes the run do nothing.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100_6 extends Thread {
    ErrorNotifierMinus100_6(download downloadMng) {
        this.downloadMng = downloadMng;
    }
    private download downloadMng;

    @Override
    public final void run() {
        if (downloadMng.callback != null) {
            downloadMng.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
