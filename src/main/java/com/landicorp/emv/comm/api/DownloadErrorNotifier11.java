/*
 * Thread that reaches the manager through the given CtrlHandler's thread field and, if
 * downloadCallback is set, reports DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED to it.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorNotifier11 extends Thread {
	private CtrlHandler managerHolder;

	DownloadErrorNotifier11(CtrlHandler eventThread) {
		this.managerHolder = eventThread;
	}

	@Override
	public final void run() {
		if (this.managerHolder.thread.manager.downloadCallback != null)
			this.managerHolder.thread.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
	}
}
