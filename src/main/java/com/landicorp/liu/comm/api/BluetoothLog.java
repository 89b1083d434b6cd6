/*
 * Wraps android.util.Log behind a single process-wide on/off switch that starts as enabled. When
 * the switch is off, each wrapper skips the platform call and returns 1 in place of Log's result.
 */
package com.landicorp.liu.comm.api;

import android.util.Log;

public class BluetoothLog {
	private static boolean logEnabled = true;

	public static boolean getBluetoothLogStatus() {
		return logEnabled;
	}

	public static void setBluetoothLog(boolean enable) {
		// The change is logged through Log.d directly, so it is recorded even when logging is
		// being switched off.
		Log.d("BluetoothLog", "log enable=" + enable);
		logEnabled = enable;
	}

	public static int v(String tag, String msg) {
		if (logEnabled) {
			return Log.v(tag, msg);
		}
		return 1;
	}

	public static int d(String tag, String msg) {
		if (logEnabled) {
			return Log.d(tag, msg);
		}
		return 1;
	}

	public static int i(String tag, String msg) {
		if (logEnabled) {
			return Log.i(tag, msg);
		}
		return 1;
	}

	public static int w(String tag, String msg) {
		if (logEnabled) {
			return Log.w(tag, msg);
		}
		return 1;
	}

	public static int e(String tag, String msg) {
		if (logEnabled) {
			return Log.e(tag, msg);
		}
		return 1;
	}

	public static int e(String tag, String msg, Throwable tr) {
		if (logEnabled) {
			return Log.e(tag, msg, tr);
		}
		return 1;
	}
}
