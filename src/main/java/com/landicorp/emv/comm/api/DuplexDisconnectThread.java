/*
 * On its own thread, logs that the control thread saw a disconnect in duplex mode, then passes
 * error 20 to the manager's callback if present.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothLog;

final class DuplexDisconnectThread extends Thread {
	
	DuplexDisconnectThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		BluetoothLog.e("BluetoothCommManager", "--ctrlThread--disconnect--MODE_DUPLEX--commMode=MODE_DUPLEX");
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					20, "Bluetooth channel disconnected");
		}
	}

	private CtrlHandler callbackHandler;
}
