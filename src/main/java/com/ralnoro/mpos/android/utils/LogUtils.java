/*
 * Writes Android info-level log lines prefixed with the library version from Utilities, but only
 * while the static flag set by enableLogging is true. The map overload formats each pair as
 * key:value on its own line.
 */
package com.ralnoro.mpos.android.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class LogUtils {

    private static boolean loggingEnabled=false;

    public static void enableLogging(boolean flag)
    {
        loggingEnabled = flag;
    }

	public static void write(String tag, String message) {

		if (loggingEnabled) {
			Log.i(tag, "KT API version ::"+ Utilities.getLibVersion()+"::" + message);
		}
	}

	/**
	 * Keys and values are cast to String, so other types throw ClassCastException. The text is
	 * built even when logging is off.
	 */
	public static void write(String tag, HashMap map) {
		StringBuilder mapData = new StringBuilder();
		Iterator it = map.keySet().iterator();
		mapData.append("{\n");
		while (it.hasNext()) {
			String key = (String) it.next();
			mapData.append(key.toString() + ":" + (String) map.get(key) + "\n");
		}
		mapData.append("\n}");
		write(tag, mapData.toString());
	}
}
