/*
 * When started, reports DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR to the download's callback, and makes no
 * call if the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus13 extends Thread {
    ErrorNotifierMinus13(download downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
        }
    }
}
