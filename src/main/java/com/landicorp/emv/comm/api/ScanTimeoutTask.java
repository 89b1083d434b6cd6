/*
 * When the scan period expires, ends Bluetooth discovery by calling manager.stopDiscovery on the
 * timer's thread.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothLog;

import java.util.TimerTask;

/**
 * 用于记录停止搜索事件的超时任务<br>
 * 
 */
final class ScanTimeoutTask extends TimerTask {
	private BluetoothManager manager;

	ScanTimeoutTask(BluetoothManager bm) {
		super();
		manager = bm;
	}

	@Override
	public void run() {
        BluetoothLog.e("BluetoothCommManager", "ScanTimeoutTask--run()");
        manager.stopDiscovery();	
	}
}
