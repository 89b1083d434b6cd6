/*
 * Runs once to hand DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the target download's callback, and the
 * null check is made at run time, not at construction.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5_2 extends Thread {
    ErrorNotifierMinus5_2(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
