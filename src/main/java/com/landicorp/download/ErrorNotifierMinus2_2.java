/*
 * Runs once to pass DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS to the owning download's
 * callback, which is read when the thread runs and skipped if null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus2_2 extends Thread {
    ErrorNotifierMinus2_2(download ownerDownloadInstance) {
        this.ownerDownloadInstance = ownerDownloadInstance;
    }
    private download ownerDownloadInstance;

    @Override
    public final void run() {
        if (ownerDownloadInstance.callback != null) {
            ownerDownloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
        }
    }
}
