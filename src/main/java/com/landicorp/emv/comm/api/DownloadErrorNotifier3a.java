/*
 * Thread whose run passes DOWNLOAD_ERROR_HANDSHARK_FAILED to the manager's downloadCallback,
 * reading the field at run time and skipping a null callback.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier3a extends Thread {
    private BluetoothManager manager;

    DownloadErrorNotifier3a(BluetoothManager manager) {
    	this.manager = manager;
    }

    @Override
    public final void run() {
        if(manager.downloadCallback != null) {
                manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_HANDSHARK_FAILED);
        }
    }
}
