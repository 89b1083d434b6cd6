/*
 * Passes DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE to onDownloadError of the manager's download callback
 * on its own thread; without a download callback it returns at once.
 */
package com.landicorp.emv.comm.api;

final class DownloadError10Thread extends Thread {
	
	DownloadError10Thread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.downloadCallback) {
			callbackHandler.thread.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
		}
	}

	private CtrlHandler callbackHandler;
	
}
