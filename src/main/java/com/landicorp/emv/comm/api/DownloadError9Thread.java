/*
 * Reports DOWNLOAD_ERROR_WRONG_FRAM to the manager's download callback on a new thread; nothing
 * happens when no download callback exists.
 */
package com.landicorp.emv.comm.api;

final class DownloadError9Thread extends Thread {
	
	DownloadError9Thread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.downloadCallback) {
			callbackHandler.thread.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_WRONG_FRAM);
		}
	}

	private CtrlHandler callbackHandler;
}
