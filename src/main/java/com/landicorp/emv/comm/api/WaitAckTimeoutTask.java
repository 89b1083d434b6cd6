/*
 * When it fires, and under connectLock, posts arg1 5 to the control handler if the manager's trans
 * state is still 3.
 */
package com.landicorp.emv.comm.api;

import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

import java.util.TimerTask;

final class WaitAckTimeoutTask extends TimerTask {
	private BluetoothManager manager;

	WaitAckTimeoutTask(BluetoothManager bm) {
		super();
		manager = bm;
	}

	public final void run() {
		manager.connectLock.lock();
		// Any other state, or a null ctrlHandler, posts nothing; the lock is released either way.
		if (manager.getTransState() == 3) {
			if (BluetoothManager.ctrlHandler != null) {
				BluetoothLog.w("BluetoothCommManager", "WaitAckTimeoutTask-send ack timeout error handle event");
				Message msg = BluetoothManager.ctrlHandler.obtainMessage();
				msg.arg1 = 5;
				msg.obj = null;
				msg.sendToTarget();
			}
		}
		manager.connectLock.unlock();
	}
}
