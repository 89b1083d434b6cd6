/*
 * An Android Handler subclass that carries event codes for playback and recording outcomes; every
 * constructor and override only delegates to Handler, so message handling matches the base class.
 */
package com.landicorp.robert.comm.link;

import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;

public class CRoutineHandler extends Handler {
	/**
	 * Zero marks a completed playback write; the negative codes mark failures of playback or
	 * recording setup and of reads and writes.
	 */
	public static final int EVENT_PLAY_WRITE_COMPLETE = 0;
	public static final int EVENT_PLAY_WRITE_FAIL = -1;
	public static final int EVENT_RECORD_INIT_FAIL = -2;
	public static final int EVENT_RECORD_READ_FAIL = -3;
	public static final int EVENT_PLAY_INIT_FAIL = -4;

	public CRoutineHandler() {
		super();
	}

	public CRoutineHandler(Callback callback) {
		super(callback);
	}

	public CRoutineHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

	public CRoutineHandler(Looper looper) {
		super(looper);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	}

	@Override
	public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
