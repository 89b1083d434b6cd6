/*
 * When run, reports DOWNLOAD_ERROR_FILEPATH_WRONG to the download's callback, and does nothing if
 * the callback is null at that moment.
 */
package com.landicorp.download;

final class ErrorNotifierMinus4 extends Thread {
    ErrorNotifierMinus4(download downloadInstance) {
        downloadTarget = downloadInstance;
    }
    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_FILEPATH_WRONG);
        }
    }
}
