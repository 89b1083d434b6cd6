/*
 * When run, reports DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the download's callback, and does
 * nothing if that callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5 extends Thread {
    ErrorNotifierMinus5(download self) {
        downloadTarget = self;
    }
    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
