/*
 * When run, reports DOWNLOAD_ERROR_IS_DOWNLOADING_STATE through the manager's downloadCallback2 on
 * this separate thread, and skips the call if no callback is set.
 */
package com.landicorp.emv.comm.api;

final class AltDownloadErrorNotifier7b extends Thread {
    private BluetoothManager manager;

    AltDownloadErrorNotifier7b(BluetoothManager btCommManager) {
            this.manager = btCommManager;
    }

    @Override
    public final void run() {
            if(this.manager.downloadCallback2 != null) {
                  this.manager.downloadCallback2.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
            }
    }
}
