/*
 * When started, reports DOWNLOAD_ERROR_FILE_OPERATE_FAILED through the stored download's callback,
 * and a null callback makes the run do nothing.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5_3 extends Thread {
    ErrorNotifierMinus5_3(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
