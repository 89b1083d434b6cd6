/*
 * Gives BluetoothManager.ctrlHandler its own looper thread; the handler stays null until run has
 * prepared the looper.
 */
package com.landicorp.emv.comm.api;

import android.os.Looper;

final class EventThread extends Thread {
	final BluetoothManager manager;

	EventThread(BluetoothManager bm) {
		super();
		manager = bm;
	}

	@Override
	public final void run() {
		Looper.prepare();
		BluetoothManager.ctrlHandler = new CtrlHandler(EventThread.this);
		Looper.loop();
	}
}
