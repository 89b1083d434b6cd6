/*
 * When it fires, posts arg1 14, the data-receive timeout, to the control handler without checking
 * any state, holding recvLock and then connectLock.
 */
package com.landicorp.emv.comm.api;

import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

import java.util.TimerTask;

final class WaitDataTimeoutTask extends TimerTask {
	private BluetoothManager manager;
	
	WaitDataTimeoutTask(BluetoothManager bm) {
		super();
		manager = bm;
	}

	public final void run() {
		// Locks are taken as recvLock then connectLock; code that takes both elsewhere must use
		// the same order to avoid deadlock.
		synchronized (manager.recvLock) {
            manager.connectLock.lock();
            if (BluetoothManager.ctrlHandler != null) {
            	BluetoothLog.w("BluetoothCommManager", "WaitDataTimeoutTask-send data timeout error handle event");
                Message msg = BluetoothManager.ctrlHandler.obtainMessage();
                msg.arg1 = 14;// 数据接收超时
                msg.obj = null;
                msg.sendToTarget();
            }
            manager.connectLock.unlock();
        }
	}
}
