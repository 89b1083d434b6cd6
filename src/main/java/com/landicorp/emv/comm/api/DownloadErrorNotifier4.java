/*
 * When started, reports DOWNLOAD_ERROR_FILEPATH_WRONG through the manager's downloadCallback on
 * this separate thread, and skips a null callback.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier4 extends Thread {
    private BluetoothManager manager;

    DownloadErrorNotifier4(BluetoothManager btCommManager) {
            this.manager = btCommManager;
    }

    @Override
    public final void run() {
            if(this.manager.downloadCallback != null) {
                  this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_FILEPATH_WRONG);
            }
    }
}
