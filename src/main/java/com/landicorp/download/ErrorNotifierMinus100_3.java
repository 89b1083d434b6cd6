/*
 * When started, sends DOWNLOAD_ERROR_UNKNOWN_ERROR to the callback of the download passed in, and
 * does nothing if that callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus100_3 extends Thread {
    ErrorNotifierMinus100_3(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_UNKNOWN_ERROR);
        }
    }
}
