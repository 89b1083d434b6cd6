/*
 * Thread whose run reports DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the manager's downloadCallback
 * when that callback is not null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier5d extends Thread {
	private BluetoothManager manager;

	DownloadErrorNotifier5d(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
		}
	}
}
