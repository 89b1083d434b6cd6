/*
 * Log helpers giving the caller's location and hex dumps of byte arrays.
 */
package com.landicorp.util;

public class Util {
    /**
     * "[Class.method:line]" of the caller, for log lines.
     */
    public static String getMethodLine() {
        StackTraceElement e = new Throwable().getStackTrace()[1];
        String cls = e.getClassName();
        return "[" + cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ":"
                + e.getLineNumber() + "]";
    }

    public static String byte2string(byte[] data, boolean spaced) {
        return StringUtil.byte2HexStr(data, spaced);
    }
}
