/*
 * When run, reports DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS to the download's callback, and
 * does nothing when that callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus2 extends Thread {
    ErrorNotifierMinus2(download download_instance) {
        download_object = download_instance;
    }
    private download download_object;

    @Override
    public final void run() {
        if (download_object.callback != null) {
            download_object.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
        }
    }
}
