/*
 * Receives raw chunks as what=2 messages on the unpack thread's looper and feeds them to
 * manager.UnPackBluetoothFrame. A FrameParseException becomes an arg1 7 message to the control
 * handler; other what values are ignored.
 */
package com.landicorp.emv.comm.api;

import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.FrameParseException;

// 接收解析程序的消息处理
final class UnpackDataHandler extends Handler {

	private UnpackDataThread thread;

	/**
	 * Built inside UnpackDataThread.run after Looper.prepare, so the Handler constructor without a
	 * looper binds it to that thread.
	 */
	UnpackDataHandler(UnpackDataThread pThread) {
		thread = pThread;
	}

	@Override
	public final void handleMessage(Message msg) {
		BluetoothLog.w("BluetoothCommManager", "UnpackDataThread handleMessage data len=:" +
				msg.arg1);

		switch (msg.what) {
		case 2: // 普通数据消息
			// obj holds a fresh copy of exactly the bytes read, so data.length equals arg1; for
			// example, both are 37.
			byte[] data = (byte[]) msg.obj;
			BluetoothLog.w("BluetoothCommManager", "data len=" + data.length);
			try {
				thread.manager.UnPackBluetoothFrame(data,
						data.length);
			} catch (FrameParseException e) {
				BluetoothLog.e("BluetoothCommManager", e.toString());
				// 解析出错，
				
				if (null != BluetoothManager.ctrlHandler) {
					Message myMsg = BluetoothManager.ctrlHandler.obtainMessage();
					myMsg.arg1 = 7;
					myMsg.obj = null;
					myMsg.sendToTarget();// 通知ctrlThread
				}								
			}

			break;
		
		default:
			break;
		}
	}
}
