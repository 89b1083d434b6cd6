/*
 * Runs on its own thread: logs that the duplex reconnect attempt failed, then calls onError with
 * code 20 when the manager has a callback.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothLog;

final class DuplexReconnectFailedThread extends Thread {
	DuplexReconnectFailedThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--openDeviceForReconnect failed--");
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					20, "Bluetooth channel disconnected");
		}
	}

	private CtrlHandler callbackHandler;
}
