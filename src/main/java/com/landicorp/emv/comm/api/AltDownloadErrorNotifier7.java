/*
 * Thread whose run passes DOWNLOAD_ERROR_IS_DOWNLOADING_STATE to the manager's downloadCallback2,
 * but only if that callback is set.
 */
package com.landicorp.emv.comm.api;

final class AltDownloadErrorNotifier7 extends Thread {
	private BluetoothManager manager;

	AltDownloadErrorNotifier7(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (manager.downloadCallback2 != null)
			manager.downloadCallback2.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE);
	}
}
