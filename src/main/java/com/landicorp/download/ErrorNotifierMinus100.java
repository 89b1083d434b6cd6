/*
 * Runs once to pass DOWNLOAD_ERROR_UNKNOWN_ERROR to the owning download's callback, and does
 * nothing when that callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100 extends Thread {
    ErrorNotifierMinus100(download self) {
        downloadTarget = self;
    }
    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
