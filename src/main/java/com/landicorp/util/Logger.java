/*
 * Provides a singleton debug logger whose output is gated by the bitmask debugLevel. Value 1 sends
 * text lines to files, 2 sends them to logcat, and 4 sends binary data to files, all through
 * LogUtil. The output directory defaults to CommDebug_<manufacturer>_<model> under external
 * storage and can be changed while running. The writing and setting methods are synchronized on
 * the instance, so a level or directory change never interleaves with a write. Callers obtain the
 * instance through shareInstance.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

public class Logger implements ICommDebug {
    /**
     * The default of 0 disables all output; for example, 5 enables text and binary file logging
     * but not logcat.
     */
    private int debugLevel = 0;
    private File outputDir = null;
    private static Logger instance = null;

    private Logger() {
        String dirName = new StringBuilder().append("CommDebug_").append(Build.MANUFACTURER).append("_").append(Build.MODEL).toString();
        File sdDir = Environment.getExternalStorageDirectory();
        this.outputDir = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(dirName).toString());
        // The result is ignored; if creation fails, writes are later skipped by LogUtil's own
        // mkdirs check.
        LogUtil.mkdirs(this.outputDir);
    }

    @Override
    public synchronized boolean setDebugLevel(int debugLevel) {
        // Any int is accepted, and only the bits 1, 2 and 4 are ever tested.
        this.debugLevel = debugLevel;
        return true;
    }

    @Override
    public synchronized int getCurrentDebugLevel() {
        return this.debugLevel;
    }

    @Override
    public synchronized boolean setDebugOutputDir(String outputDir) {
        boolean isSuccess = false;
        File dir = new File(outputDir);
        if (LogUtil.mkdirs(dir)) {
            // On failure the previous directory stays in effect and false is returned.
            this.outputDir = dir;
            isSuccess = true;
        }
        return isSuccess;
    }

    @Override
    public String getCurrentDebugOutputDir() {
        return this.outputDir.getAbsolutePath();
    }

    /**
     * Lazy creation runs under the class lock, so concurrent first calls still produce a single
     * instance.
     */
    public static synchronized Logger shareInstance() {
        if (instance == null)
            instance = new Logger();
        return instance;
    }

    public void writeLog(String strLog) {
        this.writeLog("StrDebugLog.txt", strLog);
    }

    public synchronized void writeLog(String logFileName, String strLog) {
        Date dateTime = new Date();
        // The timestamp is taken once and is used for the file line, and also as the logcat tag
        // when no file name is given.
        String strTime = dateTime.toLocaleString();
        // bit 1: text log to file
        if ((this.debugLevel & 1) != 0)
            LogUtil.writeLog(this.outputDir.getAbsolutePath(), logFileName, strTime, strLog);
        // bit 2: text log to logcat, level chosen by the tag's first letter
        if ((this.debugLevel & 2) != 0) {
            if (logFileName == null)
                Log.d(strTime, strLog);
            else {
                byte[] byteTag = logFileName.getBytes();
                // The first byte of the name picks the logcat priority: "Error.txt" gives Log.e,
                // "info" gives Log.i, and anything else gives Log.d; an empty name has no byte 0
                // and throws ArrayIndexOutOfBoundsException.
                switch (byteTag[0]) {
                case 'e':
                case 'E':
                    Log.e(logFileName, strLog);
                    break;
                case 'w':
                case 'W':
                    Log.w(logFileName, strLog);
                    break;
                case 'i':
                case 'I':
                    Log.i(logFileName, strLog);
                    break;
                default:
                    Log.d(logFileName, strLog);
                    break;
                }
            }
        }
    }

    public void writeLog(byte[] data) {
        // Raw bytes without a file name go to AudioLog.pcm, and like the other binary overloads
        // they append.
        this.writeLog("AudioLog.pcm", data);
    }

    public void writeLog(String logFileName, short[] data) {
        this.writeLog(logFileName, data, true);
    }

    public void writeLog(String logFileName, byte[] data) {
        this.writeLog(logFileName, data, true);
    }

    // bit 4: binary data to file
    public synchronized void writeLog(String logFileName, short[] data, boolean isAppend) {
        if ((this.debugLevel & 4) != 0)
            LogUtil.writeLog(this.outputDir.getAbsolutePath(), logFileName, data, isAppend);
    }

    public synchronized void writeLog(String logFileName, byte[] data, boolean isAppend) {
        if ((this.debugLevel & 4) != 0)
            LogUtil.writeLog(this.outputDir.getAbsolutePath(), logFileName, data, isAppend);
    }
}
