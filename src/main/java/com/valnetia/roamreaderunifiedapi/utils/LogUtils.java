/*
 * Writes debug text to the Android log under a caller-supplied tag, gated by one process-wide
 * flag. The map and exception overloads format their argument into a single string, then log it
 * through the same gate.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * This logging class a customized Logger class used for logging with the tag being the identifier of the caller.
 */
public final class LogUtils {

    /**
     * Static, so enableLogging switches output for every caller at once. It starts enabled.
     */
    private static boolean enabled = true;

    public static void enableLogging(boolean logcatLog) {
        LogUtils.enabled = logcatLog;
    }

    public static boolean isEnabled() {
        return enabled;
    }


    /**
     * A null tag or message is silently skipped rather than passed to Log.d.
     */
    public static void write(String tag, String message) {
        if ((enabled) && tag != null && message != null)
            Log.d(tag, message);
    }

    /**
     * Keys are cast to Parameter, so any other key type throws ClassCastException; entries with a
     * null key or value are skipped. A HashMap argument never reaches this overload, because Java
     * picks the more specific HashMap overload below.
     */
    public static void write(String tag, Map map) {
        if (map != null) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator iter = map.keySet().iterator();
            stringBuilder.append("{\n");
            while (iter.hasNext()) {
                Parameter key = (Parameter) iter.next();
                if (key != null && map.get(key) != null) {
                    stringBuilder.append("" + key.toString() + ":" + map.get(key).toString() + "\n");
                }
            }
            stringBuilder.append("\n}");

            write(tag, stringBuilder.toString());
        }
    }

    /**
     * Chosen for any argument whose static type is HashMap, whatever its key type. Keys are cast
     * to String and values are printed with string concatenation, so a null value appears as
     * "null", while a null key throws NullPointerException.
     */
    public static void write(String tag, HashMap map) {
        if (map != null) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator iter = map.keySet().iterator();
            stringBuilder.append("{\n");
            while (iter.hasNext()) {
                String key = (String) iter.next();
                stringBuilder.append(key.toString() + ":" + (String) map.get(key) + "\n");
            }
            stringBuilder.append("\n}");

            write(tag, stringBuilder.toString());
        }
    }

    /**
     * The full stack trace is built before the enabled check and logged at warning level rather
     * than debug.
     */
    public static void write(String tag, Exception e) {
        if (e != null) {
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            String stacktrace = result.toString();
            if ((enabled) && tag != null && stacktrace != null)
                Log.w(tag, stacktrace);
        }
    }
}
