/*
 * On a new thread, reports DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED to the manager's download
 * callback, and is skipped when no download callback is registered.
 */
package com.landicorp.emv.comm.api;

final class DownloadError11ReportThread extends Thread {

	DownloadError11ReportThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {

		if (null != callbackHandler.thread.manager.downloadCallback) {
			callbackHandler.thread.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED);
		}
	}

	private CtrlHandler callbackHandler;

}
