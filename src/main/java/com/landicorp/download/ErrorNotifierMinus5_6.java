/*
 * When run, sends DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the given download's callback, reading it
 * when the thread runs and skipping it if null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5_6 extends Thread {
    ErrorNotifierMinus5_6(download downloadObject) {
        this.downloadObject = downloadObject;
    }

    private download downloadObject;

    @Override
    public final void run() {
        if (downloadObject.callback != null) {
            downloadObject.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
