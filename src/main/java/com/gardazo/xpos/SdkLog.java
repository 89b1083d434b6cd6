/*
 * Static logging helpers that write to the Android log under one fixed tag, each doing nothing
 * unless debugEnabled is true.
 */
package com.gardazo.xpos;

import android.util.Log;

public class SdkLog {

    private static String logTag = "POS_SDK";

    protected static Boolean debugEnabled = false;

    protected static void logInfo(String message) {
        if (debugEnabled) {
            Log.i(logTag, message);
        }
    }

    protected static void logError(String message) {
        if (debugEnabled) {
            Log.e(logTag, message);
        }
    }

    /**
     * Logs only the exception's toString, without its stack trace.
     */
    protected static void logException(Exception e) {
        if (debugEnabled) {
            Log.e(logTag, e.toString());
        }
    }

    protected static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(logTag, message);
        }
    }

    protected static void logDebugInt(int i) {
        if (debugEnabled) {
            Log.d(logTag, Integer.toString(i));
        }
    }
}
