/*
 * When started, sends DOWNLOAD_ERROR_FILEPATH_WRONG to the held download's callback, which is read
 * as the thread runs, and skips a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus4_3 extends Thread {
    ErrorNotifierMinus4_3(download download_instance) {
        download_object = download_instance;
    }
    private download download_object;

    @Override
    public final void run() {
        if (download_object.callback != null) {
            download_object.callback.onDownloadError(download.DOWNLOAD_ERROR_FILEPATH_WRONG);
        }
    }
}
