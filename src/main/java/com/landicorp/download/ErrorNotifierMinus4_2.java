/*
 * Runs once and passes DOWNLOAD_ERROR_FILEPATH_WRONG to the given download's callback, and makes
 * no call when no callback is set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus4_2 extends Thread {
    ErrorNotifierMinus4_2(download downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_FILEPATH_WRONG);
        }
    }
}
