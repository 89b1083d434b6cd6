/*
 * Lazily created singleton that chooses a LandiSdkBluetoothLog directory, on external storage when
 * it is mounted and in the app's files directory otherwise. It runs at most one
 * LogcatCaptureThread at a time, passing it this process id and that directory. start and stop may
 * be called repeatedly.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class LogcatHelper {
    private static LogcatHelper INSTANCE = null;

    /**
     * Static and rewritten by each init call.
     */
    private static String logDirPath;
    private int pid;
    private LogcatCaptureThread mLogDumper = null;

    public void init(Context context) {
        Log.d("LogcatHelper", "init");
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) { // 判断是否SD卡
            Log.d("LogcatHelper", "has ExternalStorage");
            logDirPath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + File.separator
                    + "LandiSdkBluetoothLog"; // 获取SD卡根目录
        } else {
            Log.d("LogcatHelper", "not ExternalStorage");
            logDirPath = context.getFilesDir().getAbsolutePath() + File.separator
                    + "LandiSdkBluetoothLog"; // 获取跟目录
        }
        File file = new File(logDirPath);
        if (!file.exists()) {
            Log.d("LogcatHelper", "creat file");
            // 如果日志保存目录不存在则新建目录
            file.mkdirs();
        }
    }

    public static LogcatHelper getInstance(Context context) {
        // Only the context of the first call is used; later contexts are ignored.
        if (INSTANCE == null) {
            Log.d("LogcatHelper", "INSTANCE == null");
            INSTANCE = new LogcatHelper(context);
        }
        Log.d("LogcatHelper", "INSTANCE != null");
        return INSTANCE;
    }

    private LogcatHelper(Context context) {
        init(context);
        pid = android.os.Process.myPid();
    }

    /**
     * Does nothing while a thread is held, so repeated calls do not start a second capture.
     */
    public void start() {
        if (mLogDumper == null)
        {
            Log.d("LogcatHelper", "mLogDumper == null");
            mLogDumper = new LogcatCaptureThread(this, String.valueOf(pid),
                    logDirPath);
            mLogDumper.start();
        }
    }

    public void stop() {
        // Asks the thread to end and drops the reference, so the next start creates a new thread.
        if (mLogDumper != null) {
            mLogDumper.requestStop();
            mLogDumper = null;
        }
    }



}
