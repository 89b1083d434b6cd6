/*
 * Reports DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE through the stored download's callback when run,
 * and a null callback turns the run into a no-op.
 */
package com.landicorp.download;

final class ErrorNotifierMinus1_3 extends Thread {
    ErrorNotifierMinus1_3(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }
    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
        }
    }
}
