/*
 * Provides static helpers for debug output: making sure a directory exists, and writing
 * timestamped text lines or raw byte or short arrays into named files. Each write method takes its
 * directory explicitly and calls mkdirs first, skipping the write entirely when no directory
 * results. Text lines are always appended, while binary writes append or truncate according to a
 * flag.
 */
package com.landicorp.util;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtil {
    /**
     * This field is set by setOutputDir and by the private constructor; the write methods here
     * never read it and take their directory as a parameter.
     */
    private static File outputDir = null;

    private LogUtil() {
        String dirName = "CommDebug_" + Build.BRAND + "_" + Build.MODEL;
        File sdDir = Environment.getExternalStorageDirectory();
        LogUtil.outputDir = new File(sdDir.getPath() + File.separator + dirName);
        if (!LogUtil.outputDir.exists()) {
            LogUtil.outputDir.mkdirs();
            try {
                LogUtil.outputDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean mkdirs(File dir) {
        boolean isSuccess = false;
        if (dir != null) {
            // If the path exists as a regular file, mkdirs cannot succeed, isDirectory stays false
            // and the method returns false.
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }
            // Success is judged by isDirectory after the attempt, not by the mkdirs return value,
            // so a directory that already exists counts as success.
            if (dir.isDirectory()) {
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    public static boolean setOutputDir(String outputDir) {
        boolean isSuccess = false;
        File dir = new File(outputDir);
        if (LogUtil.mkdirs(dir)) {
            // The field is replaced only when the directory is usable; on failure the previous
            // value is kept.
            LogUtil.outputDir = dir;
            isSuccess = true;
        }
        return isSuccess;
    }

    public static void writeLog(String outputDir, String logFileName, String dateTime, String strLog) {
        File dir = new File(outputDir);
        if (LogUtil.mkdirs(dir)) {
            File f = new File(dir.getPath() + File.separator + logFileName);
            try {
                // createNewFile returns false without error for an existing file, and the
                // FileWriter in append mode then adds to it.
                f.createNewFile();
                try {
                    FileWriter fw;
                    String strNew;
                    fw = new FileWriter(f, true);
                    try {
                        // Lines use the same "[time] : message\r\n" layout as LogFile.
                        strNew = new StringBuilder().append("[").append(dateTime).append("] : ").append(strLog).append("\r\n").toString();
                        fw.write(strNew);
                    } finally {
                        // The writer is closed even if the write throws; that exception then
                        // reaches the catch below and is printed.
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeLog(String outputDir, String logFileName, short[] data, boolean isAppend) {
        // The samples are converted by StringUtil.shortArrayToByteArray and then handled by the
        // byte overload, so both share the same directory and append rules.
        byte[] outData = StringUtil.shortArrayToByteArray(data);
        writeLog(outputDir, logFileName, outData, isAppend);
    }

    public static void writeLog(String outputDir, String logFileName, byte[] data, boolean isAppend) {
        File dir = new File(outputDir);
        if (LogUtil.mkdirs(dir)) {
            File f;
            f = new File(dir.getPath() + File.separator + logFileName);
            try {
                if (!f.exists() || !f.isFile()) {
                    f.createNewFile();
                }
                try {
                    DataOutputStream out;
                    // With isAppend false, FileOutputStream truncates the file first.
                    out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, isAppend)));
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
