/*
 * Hosts the looper that manager.downloadHandler runs on, so frames are parsed off the thread that
 * reads the socket.
 */
package com.landicorp.emv.comm.api;

import android.os.Looper;

// 接收解析线程
final class UnpackDataThread extends Thread {
	BluetoothManager manager;

	UnpackDataThread(BluetoothManager bm) {
		super();
		manager = bm;
	}

	@Override
	public final void run() {
		Looper.prepare();
		manager.downloadHandler = new UnpackDataHandler(
				UnpackDataThread.this);
		Looper.loop();
	}

}
