/*
 * Logs a failed master-slave reconnect and reports it to the manager's callback as error 20,
 * "Bluetooth channel disconnected", on a new thread when a callback exists.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothLog;

final class MasterSlaveReconnectErrorThread extends Thread {
	MasterSlaveReconnectErrorThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
		
	}

	@Override
	public final void run() {
		BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--openDeviceForReconnect failed--");
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					20, "Bluetooth channel disconnected");
		}
	}

	private CtrlHandler callbackHandler;
}
