/*
 * On message 1, and under manager.eventLock, tells searchListener2 that discovery has finished;
 * other message codes are ignored.
 */
package com.landicorp.emv.comm.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

final class DiscoveryCompleteHandler extends Handler {

	private BluetoothManager manager;

	public DiscoveryCompleteHandler(BluetoothManager manager, Looper looper) {
		super(looper);
		this.manager = manager;
	}

	@Override
	public void handleMessage(Message msg) {
		synchronized (manager.eventLock) {
			if (msg.what == 1) {
				if (null != manager.searchListener2) {
					BluetoothLog.w("BluetoothCommManager", "complete search because stopDiscovery or timeout");
					// opening acts as a once-only guard: the listener is told only while it is
					// false, and setOpening(true) stops a second report when both stopDiscovery
					// and the timeout arrive.
					if (!manager.opening) {
						manager.searchListener2.discoverComplete();
						manager.setOpening(true);
					}

				}
			}
		}
	}
}
