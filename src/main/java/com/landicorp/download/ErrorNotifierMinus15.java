/*
 * When run, reports DOWNLOAD_ERROR_SUSPEND_FAILED to the owning download's callback, and skips the
 * call if the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus15 extends Thread {
    ErrorNotifierMinus15(download ownerDownload) {
        this.ownerDownload = ownerDownload;
    }
    private download ownerDownload;

    @Override
    public final void run() {
        if (ownerDownload.callback != null) {
            ownerDownload.callback.onDownloadError(download.DOWNLOAD_ERROR_SUSPEND_FAILED);
        }
    }
}
