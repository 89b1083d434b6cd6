/*
 * Thread that, once started, tells the manager's downloadCallback2 of
 * DOWNLOAD_ERROR_DEVICE_NOT_OPEN, and makes no call when that callback is null at run time.
 */
package com.landicorp.emv.comm.api;

final class AltDownloadErrorNotifier6 extends Thread {
    private BluetoothManager manager;

    AltDownloadErrorNotifier6(BluetoothManager btCommManager) {
            this.manager = btCommManager;
    }

    @Override
    public final void run() {
            if(this.manager.downloadCallback2 != null) {
                  this.manager.downloadCallback2.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
            }
    }
}
