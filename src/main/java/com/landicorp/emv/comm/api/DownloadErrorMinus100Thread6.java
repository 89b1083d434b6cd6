/*
 * Reports DOWNLOAD_ERROR_UNKNOWN_ERROR to the manager's downloadCallback on this thread rather
 * than the starter's; a null callback makes run do nothing.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus100Thread6 extends Thread {
	private BluetoothManager manager;
	
	DownloadErrorMinus100Thread6(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_UNKNOWN_ERROR);
		}
	}

}
