/*
 * Runs once to hand DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX to the download's callback, reading the
 * callback at run time and skipping it when null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus17_2 extends Thread {
    ErrorNotifierMinus17_2(download downloadInstance) {
        this.downloadInstance = downloadInstance;
    }

    private download downloadInstance;

    @Override
    public final void run() {
        if (downloadInstance.callback != null) {
            downloadInstance.callback.onDownloadError(download.DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
        }
    }
}
