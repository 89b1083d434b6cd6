/*
 * Runs once and reports DOWNLOAD_ERROR_UNKNOWN_ERROR to the download's callback, which is checked
 * for null when the thread runs.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100_2 extends Thread {
    ErrorNotifierMinus100_2(download self) {
        downloadObj = self;
    }

    private download downloadObj;

    @Override
    public final void run() {
        if (downloadObj.callback != null) {
            downloadObj.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
