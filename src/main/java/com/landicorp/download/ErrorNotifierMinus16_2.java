/*
 * Reports DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED to the held download's callback from its own
 * thread, and does nothing when no callback is set.
 */
package com.landicorp.download;

final class ErrorNotifierMinus16_2 extends Thread {
    ErrorNotifierMinus16_2(download downloadInstance) {
        downloadTarget = downloadInstance;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
        }
    }
}
