/*
 * When started, reports DOWNLOAD_ERROR_HANDSHARK_FAILED through the manager's downloadCallback on
 * this separate thread, and makes no call if the callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier3c extends Thread {
    private BluetoothManager manager;

    DownloadErrorNotifier3c(BluetoothManager btCommManager) {
            this.manager = btCommManager;
    }

    @Override
    public final void run() {
            if(this.manager.downloadCallback != null) {
                  this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_HANDSHARK_FAILED);
            }
    }
}
