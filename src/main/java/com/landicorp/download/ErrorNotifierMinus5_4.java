/*
 * When run, passes DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the callback of the download held in the
 * field named download, skipping a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus5_4 extends Thread {
    ErrorNotifierMinus5_4(download downloadInstance) {
        download = downloadInstance;
    }

    private download download;

    @Override
    public final void run() {
        if (download.callback != null) {
            download.callback.onDownloadError(download.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
        }
    }
}
