/*
 * When run, passes DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE to the manager's downloadCallback, and
 * makes no call if it is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier1b extends Thread {
	private BluetoothManager manager;

	DownloadErrorNotifier1b(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
		}
	}
}
