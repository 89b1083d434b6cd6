/*
 * Reports DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the referenced download's callback from its own
 * thread, and does nothing without a callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5_5 extends Thread {
    ErrorNotifierMinus5_5(download parent) {
        downloadRef = parent;
    }

    private download downloadRef;

    @Override
    public final void run() {
        if (downloadRef.callback != null) {
            downloadRef.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
