/*
 * Calls onDownloadError with DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED on its own thread, returning
 * without effect when the manager has no download callback.
 */
package com.landicorp.emv.comm.api;

final class DownloadError11Thread extends Thread {

	DownloadError11Thread(CtrlHandler handler1) {
		super();
		callbackHandler = handler1;
		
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
