/*
 * When run, sends one error to the download's callback, picked from sendErrorCode, and does
 * nothing if no callback is set.
 */
package com.landicorp.download;

final class ConditionalErrorNotifier extends Thread {
    private download d;

    ConditionalErrorNotifier(download d) {
        this.d = d;
    }

    @Override
    public final void run() {
        if (d.callback != null) {
            // Only 20 gives the Bluetooth-disconnected code, and any other value reports
            // DOWNLOAD_ERROR_HANDSHARK_FAILED.
            if (d.sendErrorCode == 20) {
                d.callback.onDownloadError(download.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
            } else {
                d.callback.onDownloadError(download.DOWNLOAD_ERROR_HANDSHARK_FAILED);
            }
        }
    }
}
