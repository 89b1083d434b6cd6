package com.landicorp.robert.comm.control;

import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.util.Logger;

/**
 * The handler executes all the routine event during the communitation processing,
 */
public class CCommController$CCtrlRoutineHandler extends CRoutineHandler {
	/**
	 * Built in init on the main looper. Init failures of the record and play threads are relayed
	 * to the listener as onError; write events are only logged.
	 */
	private CCommController mController;

	public CCommController$CCtrlRoutineHandler(CCommController controller, Looper looper) {
		super(looper);
		mController = controller;
	}

	/**
	 * . Do something in routine stage . . In this lib Just handle a already
	 * written frame in play queue to music.
	 * 
	 * @param msg
	 *            the array of data and packet information.
	 */
	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		switch (msg.what) {

		/** EVENT_PLAY_WRITE_COMPLETE, Send From Player */
		case 0:

			Logger.shareInstance().writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
			// arg1 carries the packet type. ACK/NAK completions return without logging. Other
			// completions are logged but not passed to the listener.
			if (msg.arg1 == -1
					|| msg.arg1 == 'A'
					|| msg.arg1 == 'N') {
				return;
			}
			Logger.shareInstance()
			.writeLog("I-CCommController.txt",
					"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
			return;

		/** EVENT_PLAY_WRITE_FAIL, track写失败只记录日志 */
		case -1:

			Logger.shareInstance().writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
			break;

		/** EVENT_RECORD_INIT_FAIL */
		case -2:
			Logger.shareInstance()
			.writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"
							+ CCommController.STR_ERROR_AUDIORECORD_INIT);
			// Posted to the listen thread so onError runs there, not on the main thread.
			Message errRc = mController.mListenHandler.obtainMessage(
					CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
					CCommController.ERROR_CTRL_AUDIORECORD_INIT, 0,
					CCommController.STR_ERROR_AUDIORECORD_INIT);
			errRc.sendToTarget();
			break;

		/** EVENT_PLAY_INIT_FAIL */
		case -4:
			Logger.shareInstance()
			.writeLog("I-CCommController.txt",
					"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"
							+ CCommController.STR_ERROR_AUDIOTRACK_INIT);
			Message errWt = mController.mListenHandler.obtainMessage(
					CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
					CCommController.ERROR_CTRL_AUDIOTRACK_INIT, 0,
					CCommController.STR_ERROR_AUDIOTRACK_INIT);
			errWt.sendToTarget();
			break;

		default:
			break;
		}
	}
}
