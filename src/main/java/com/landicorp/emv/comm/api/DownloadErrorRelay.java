/*
 * Thread that, when run, sends the clear-device-buffer error to the manager's download callback;
 * nothing happens while that callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorRelay extends Thread {

    private BluetoothManager bluetoothManager;

    DownloadErrorRelay(BluetoothManager manager) {
        bluetoothManager = manager;
    }

    @Override
    public final void run() {
        if (bluetoothManager.downloadCallback != null) {
            bluetoothManager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
        }
    }
}
