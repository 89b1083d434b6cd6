/*
 * Reports DOWNLOAD_ERROR_SUSPEND_OK to the manager's downloadCallback on this thread rather than
 * the starter's; a null callback does nothing.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus14Thread extends Thread {
	private BluetoothManager manager;
	
	DownloadErrorMinus14Thread(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_SUSPEND_OK);
		}
	}

}
