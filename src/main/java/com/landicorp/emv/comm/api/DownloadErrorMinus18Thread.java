/*
 * Reports DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE to the manager's downloadCallback on this thread
 * rather than the starter's; a null callback makes run do nothing.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus18Thread extends Thread {
	private BluetoothManager manager;
	
	DownloadErrorMinus18Thread(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		if (this.manager.downloadCallback != null) {
			this.manager.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
		}
	}

}
