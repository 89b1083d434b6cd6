/*
 * Thread whose run passes DOWNLOAD_ERROR_DEVICE_NOT_OPEN to the manager's downloadCallback2, but
 * only if that callback is set.
 */
package com.landicorp.emv.comm.api;

final class AltDownloadErrorNotifier6c extends Thread {
	private BluetoothManager manager;

	AltDownloadErrorNotifier6c(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (manager.downloadCallback2 != null)
			manager.downloadCallback2.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
	}
}
