/*
 * When run, calls cancel3 on the manager's setupThread, and only after that opens its
 * abortCondition.
 */
package com.landicorp.emv.comm.api;

final class ReinitThread extends Thread {
	private BluetoothManager manager;

	ReinitThread(BluetoothManager btCommManager) {
		this.manager = btCommManager;
	}

	@Override
	public final void run() {
		this.manager.setupThread.cancel3();
		this.manager.abortCondition.open();
	}
}
