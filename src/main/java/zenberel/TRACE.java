/*
 * Sends log messages to Android's Log under one fixed tag. Each method first checks the enabled
 * flag, so setting it to false silences all of them.
 */
package zenberel;

import android.util.Log;

public class TRACE {
    static private String tag = "POS_SDK";
    static private Boolean enabled = true;

    public static void i(String message) {
        if (enabled)
            Log.i(tag, message);
    }

    public static void w(String message) {
        if (enabled)
            Log.w(tag, message);

    }

    /**
     * Logs only the exception's toString, not its stack trace.
     */
    public static void e(Exception e) {
        if (enabled)
            Log.e(tag, e.toString());
    }

    public static void d(String message) {
        if (enabled) Log.d(tag, message);
    }

    public static void debugInt(int message) {
        if (enabled) Log.d(tag, Integer.toString(message));
    }

}
