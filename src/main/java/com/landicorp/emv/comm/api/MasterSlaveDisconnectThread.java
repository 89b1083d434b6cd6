/*
 * On its own thread, logs that the control thread saw a master-slave disconnect, then passes error
 * 20 to the manager's callback if present.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothLog;

final class MasterSlaveDisconnectThread extends Thread {
	MasterSlaveDisconnectThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		BluetoothLog.e("BluetoothCommManager", "--ctrlThread--MODE_MASTERSLAVE--disconnect--");
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					20, "Bluetooth channel disconnected");
		}
	}

	private CtrlHandler callbackHandler;
}
