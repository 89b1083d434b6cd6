/*
 * When started, reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the held download's callback, and does
 * nothing without a callback.
 */
package com.landicorp.download;

final class ErrorNotifierMinus3_16 extends Thread {
    ErrorNotifierMinus3_16(download obj) {
        dlObj = obj;
    }

    private download dlObj;

    @Override
    public final void run() {
        if (dlObj.callback != null) {
            dlObj.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
