/*
 * Thread whose run reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the manager's downloadCallback when
 * that callback is not null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier3e extends Thread {
	private BluetoothManager manager;

	DownloadErrorNotifier3e(BluetoothManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_HANDSHARK_FAILED);
		}
	}
}
