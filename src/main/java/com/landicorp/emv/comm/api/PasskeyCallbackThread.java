/*
 * Calls BluetoothManager.passkeyCb with the static mPassKey; both are read when this thread runs.
 */
package com.landicorp.emv.comm.api;

final class PasskeyCallbackThread extends Thread {
	PasskeyCallbackThread(PairingReceiver receiver) {
	}

	@Override
	public final void run() {
		BluetoothManager.passkeyCb
				.onPasskey(BluetoothManager.mPassKey);
	}
}
