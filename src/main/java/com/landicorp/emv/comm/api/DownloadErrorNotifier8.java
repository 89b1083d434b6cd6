/*
 * Thread that follows the CtrlHandler's thread field to its manager and reports
 * DOWNLOAD_ERROR_NO_RESPOND_ACK to downloadCallback when one is set.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier8 extends Thread {
	private CtrlHandler managerHolder;

	DownloadErrorNotifier8(CtrlHandler eventThread) {
		this.managerHolder = eventThread;
	}

	@Override
	public final void run() {
		if (this.managerHolder.thread.manager.downloadCallback != null)
			this.managerHolder.thread.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_NO_RESPOND_ACK);
	}
}
