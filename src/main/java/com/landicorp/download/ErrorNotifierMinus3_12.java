/*
 * When started, passes DOWNLOAD_ERROR_HANDSHARK_FAILED to the stored download's callback, and
 * skips the call for a null callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_12 extends Thread {
    ErrorNotifierMinus3_12(download self) {
        downloadObject = self;
    }

    private download downloadObject;

    @Override
    public final void run() {
        if (downloadObject.callback != null) {
            downloadObject.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
