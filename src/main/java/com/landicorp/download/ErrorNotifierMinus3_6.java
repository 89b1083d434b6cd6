/*
 * When started, reports DOWNLOAD_ERROR_HANDSHARK_FAILED through the held download's callback, and
 * makes no call if it is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_6 extends Thread {
    ErrorNotifierMinus3_6(download self) {
        downloadTarget = self;
    }

    private download downloadTarget;

    @Override
    public final void run() {
        if (downloadTarget.callback != null) {
            downloadTarget.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
