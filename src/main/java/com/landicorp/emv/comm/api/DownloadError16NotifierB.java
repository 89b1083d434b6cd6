/*
 * A separate thread reports DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED once to the manager's
 * download callback, doing nothing when none is set.
 */
package com.landicorp.emv.comm.api;

/***
 * 下载错误通知类
 */
final class DownloadError16NotifierB extends Thread {
	private BluetoothManager bm = null;// 当前实例类

	/**
	 * 构造函数
	 * @param bluetoothManager 当前实例类
	 */
	DownloadError16NotifierB(BluetoothManager bluetoothManager) {
		super();
		bm = bluetoothManager;
	}

	/**
	 * The manager must not be null, because run reads its callback directly.
	 */
	@Override
	public final void run() {
		// 通知下载错误
		if (bm.downloadCallback != null)
			bm.downloadCallback
					.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED);
	}
}
