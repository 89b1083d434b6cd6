/*
 * When run, passes DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED to the callback of the download held
 * in the field named download, skipping a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus16_3 extends Thread {
    ErrorNotifierMinus16_3(download downloadInstance) {
        download = downloadInstance;
    }
    private download download;

    @Override
    public final void run() {
        if (download.callback != null) {
            download.callback.onDownloadError(download.DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
        }
    }
}
