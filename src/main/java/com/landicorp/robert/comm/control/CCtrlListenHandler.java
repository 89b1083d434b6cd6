/*
 * Delivers controller events to the application listener on the listen HandlerThread. Message
 * codes 0 to 8 each select one listener method; arg1 carries a packet type or an error code, and
 * obj carries a byte array or error text. Each message first reads the listener under the
 * controller's lock and is dropped once the controller is closed or released.
 */
package com.landicorp.robert.comm.control;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.util.Logger;

/**
 * ListenHandler
 * 
 * 
 */
public class CCtrlListenHandler extends Handler {
	/** . 声明 响应命令发送后回调 . */ 
	public static final int LISTEN_CALLBACK_ONSEND = 0;

	/** . 声明 响应parameter数据回调 . */ 
	public static final int LISTEN_CALLBACK_ONPARAMETER = 1;

	/** . 声明 响应普通数据回调 . */ 
	public static final int LISTEN_CALLBACK_ONDATA = 2;

	/** . 声明 响应cancel应答回调 . */ 
	public static final int LISTEN_CALLBACK_ONCANCEL = 3;

	/** . 声明 响应shutdown应答回调 . */ 
	public static final int LISTEN_CALLBACK_ONSHUTDOWN = 4;

	/** . 声明 响应message数据回调 . */ 
	public static final int LISTEN_CALLBACK_ONMESSAGE = 5;

	/** . 声明 响应出错回调 . */ 
	public static final int LISTEN_CALLBACK_ONERROR = 6;

	/** . 声明 响应插入插孔回调 . */ 
	public static final int LISTEN_CALLBACK_DEVICEPLUGGED = 7;

	/** . 声明 响应拔出插孔回调 . */ 
	public static final int LISTEN_CALLBACK_DEVICEUNPLUGGED = 8;

	private CCommController mController;

	public CCtrlListenHandler(CCommController controller, Looper looper) {
		super(looper);
		mController = controller;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		CCommController.ICommControllerListener listener = null;

		/** check the cancel state, if cancel, then return. */ 
		synchronized (mController.mListenerProtectLock) {
			// release clears mListener, and Close clears mHaveOpened after that, so messages the
			// link threads still had queued are discarded.
			if (mController.mListener == null || !mController.mHaveOpened) {
				return;
			}
			// The listener is copied out and called only after the lock is released, so a slow
			// callback does not hold up release, which takes the same lock.
			listener = mController.mListener;
		}

		if (listener == null) {
			return;
		}

		switch (msg.what) {
		case LISTEN_CALLBACK_ONSEND:
			/** . Send success . */ 
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ListenCallback - onSend - ");
			// arg1 holds the sent packet type byte, widened to int when the message was built.
			listener.onSend((byte) (msg.arg1));
			break;

		case LISTEN_CALLBACK_ONPARAMETER:
			// A null payload becomes an empty array, so listeners never receive null data; the
			// other data callbacks below do the same.
			byte[] dParameter = ((msg.obj == null) ? new byte[0]
					: (byte[]) msg.obj);

			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"ListenCallback - onParameter - "
							+ dParameter.length
							+ " "
							+ dParameter);
			listener.onParameter(dParameter);
			break;

		case LISTEN_CALLBACK_ONDATA:
			byte[] dData = ((msg.obj == null) ? new byte[0]
					: (byte[]) msg.obj);
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"ListenCallback - onData - " + dData.length + " "
							+ dData);
			listener.onData(dData);
			break;

		case LISTEN_CALLBACK_ONCANCEL:
			byte[] dCancel = ((msg.obj == null) ? new byte[0]
					: (byte[]) msg.obj);
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"ListenCallback - onCancel - " + dCancel.length + " "
							+ dCancel);
			listener.onCancel(dCancel);
			break;

		case LISTEN_CALLBACK_ONSHUTDOWN:
			byte[] dShutdown = ((msg.obj == null) ? new byte[0]
					: (byte[]) msg.obj);
			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"ListenCallback - onShutDown - " + dShutdown.length
							+ " "
							+ dShutdown);
			listener.onShutdown(dShutdown);
			break;

		case LISTEN_CALLBACK_ONMESSAGE:
			byte[] dMessage = ((msg.obj == null) ? new byte[0]
					: (byte[]) msg.obj);

			Logger.shareInstance().writeLog(
					"I-CCommController.txt",
					"ListenCallback - onMessage - " + dMessage.length
							+ " "
							+ dMessage);
			listener.onMessage(dMessage);
			break;

		case LISTEN_CALLBACK_ONERROR:
			// A missing description falls back to STR_ERROR_UNKNOW. arg1 is one of the
			// controller's negative error codes.
			String errStr = ((msg.obj == null) ? new String(
					CCommController.STR_ERROR_UNKNOW) : (String) msg.obj);
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ListenCallback - onError - " + errStr);
			listener.onError(msg.arg1, errStr);
			break;

		case LISTEN_CALLBACK_DEVICEPLUGGED:
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ListenCallback - devicePlugged");
			listener.onDevicePlugged();
			break;

		case LISTEN_CALLBACK_DEVICEUNPLUGGED:
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ListenCallback - deviceUnplugged");
			listener.onDeviceUnplugged();
			break;

		default:
			break;
		}
	}
}
