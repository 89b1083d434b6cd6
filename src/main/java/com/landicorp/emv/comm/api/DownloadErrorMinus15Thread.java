/*
 * Reports DOWNLOAD_ERROR_SUSPEND_FAILED to the manager's downloadCallback on this thread rather
 * than the starter's; a null callback does nothing.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus15Thread extends Thread {
	private BluetoothManager manager;
	
	DownloadErrorMinus15Thread(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_SUSPEND_FAILED);
		}
	}

}
