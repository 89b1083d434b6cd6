/*
 * When started, reports DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX to the owner's callback, and does
 * nothing if that callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus17 extends Thread {
    ErrorNotifierMinus17(download owner) {
        this.owner = owner;
    }

    private download owner;

    @Override
    public final void run() {
        if (owner.callback != null) {
            owner.callback.onDownloadError(download.DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX);
        }
    }
}
