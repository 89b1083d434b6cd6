/*
 * When started, hands DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE to the target download's callback,
 * reading it at run time and doing nothing if null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus1_6 extends Thread {
    ErrorNotifierMinus1_6(download targetDownload) {
        this.targetDownload = targetDownload;
    }

    private download targetDownload;

    @Override
    public final void run() {
        if (targetDownload.callback != null) {
            targetDownload.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        }
    }
}
