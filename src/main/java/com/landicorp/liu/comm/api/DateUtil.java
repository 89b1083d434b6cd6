package com.landicorp.liu.comm.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
    /**
     * Current time fit for a file name, e.g. 20240131-235959.
     */
    public static String getFileName() {
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /**
     * Current time for a log line, e.g. 2024-01-31 23:59:59.123.
     */
    public static String getDateEN() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
