/*
 * Keeps the state of a Bluetooth link (connection flags, timeouts, worker thread references,
 * condition variables, a heartbeat timer and a frame counter) together with static helpers that
 * other classes in the package call to reset single fields, forward to the instance send and
 * connect methods, and load or save stored parameters. Most fields are package-private, so these
 * helpers and the worker threads share them directly. Saved parameters are read from an XML file
 * under the app's files directory. Two lazily built tables turn DownloadState and FrameState
 * ordinals into switch case numbers.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.HandlerThread;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommParameter;

import java.io.File;
import java.util.Timer;
import java.util.UUID;

public class BluetoothManager extends CommunicationManagerBase {
    private static String version = "1.5.24.0107";

    boolean connecting = false;

    /**
     * Default ack wait, restored to 1000 by both resetConnectionState and resetAckTimeout.
     */
    long ackTimeout = 1000L;

    /**
     * Default overall wait, restored to 5000 by resetConnectionState.
     */
    long timeout = 5000L;

    /**
     * Fixed service UUID, parsed once when the class loads.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private HandlerThread broadcastThread = null;

    HandlerThread connectBroadcastThread = null;

    /**
     * Static, so the flag is shared by every manager instance and cleared through
     * clearConnectReceiverRegistered.
     */
    static boolean connectReceiverRegistered = false;

    boolean cancelled = false;

    boolean reconnecting = false;

    SetupConnectionThread setupThread;

    CtrlThread ctrlThread = null;

    UnpackDataThread unpackThread = null;

    ConditionVariable ackCondition = null;

    Timer heartbeatTimer = null;

    boolean discovering = false;

    /**
     * Frame counter; resetFrameIndex always puts it back to 0.
     */
    byte frameIndex = 0;

    static boolean debugMode = false;

    int ctrlMsg;

    ConditionVariable connectCondition = null;

    // Cached ordinal-to-case tables for switching over the download and frame states.
    private static int[] downloadStateSwitchTable;
    private static int[] frameStateSwitchTable;

    /**
     * Loads the saved Bluetooth parameters from btCommParam/btCommParams.xml in the app's files dir.
     *
     * @return the stored parameters, or null if the file is missing or cannot be loaded
     */
    static BluetoothCommParam loadCommParam(BluetoothManager manager, Context context) {
        // Builds the path filesDir/btCommParam/btCommParams.xml; the manager argument is not read.
        CommParameter parameter = new CommParameter();
        File filesDir = context.getFilesDir();
        new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(File.separator).append("btCommParam")
                .toString());
        File file;
        // A missing file is logged and yields null without trying to parse anything.
        if (!(file = new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(File.separator)
                .append("btCommParam").append(File.separator).append("btCommParams.xml").toString())).exists()) {
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder("load-- ").append(file.toString()).append(",not exist ").toString());
            return null;
        }
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder("Load path = ").append(file.getAbsolutePath()).toString());
        // load reports success as a boolean, so a parse failure also ends in null rather than an
        // exception.
        if (parameter.load(file.getAbsolutePath())) {
            BluetoothLog.w("BluetoothCommManager", "load path success!");
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder("load--commparams = ").append(parameter.getBluetoothCommParam().toString())
                    .toString());
            return parameter.getBluetoothCommParam();
        }
        BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
        return null;
    }

    /**
     * The argument is ignored; the static flag is always set to false.
     */
    static void clearDebugMode(boolean value) {
        debugMode = false;
    }

    static void clearSetupThread(BluetoothManager manager, SetupConnectionThread thread) {
        manager.setupThread = null;
    }

    /**
     * The manager argument is ignored; the result is whatever writeCommParam reports.
     */
    static boolean saveCommParam(BluetoothManager manager, Context context, BluetoothCommParam param) {
        return writeCommParam(context, param);
    }

    /**
     * Static bridge so code without access to the instance method can send; returns sendData's int
     * result unchanged.
     */
    static int doSendData(BluetoothManager manager, CommData data) {
        return manager.sendData(data);
    }

    static void clearConnecting(BluetoothManager manager, boolean value) {
        manager.connecting = false;
    }

    static void setCtrlMsg(BluetoothManager manager, int msg) {
        manager.ctrlMsg = msg;
    }

    /**
     * Puts the timeouts back to 1000 and 5000, sets ctrlMsg to 2 and clears connecting, all in one
     * step.
     */
    static void resetConnectionState(BluetoothManager manager) {
        manager.ackTimeout = 1000L;
        manager.timeout = 5000L;
        manager.ctrlMsg = 2;
        manager.connecting = false;
    }

    /**
     * Like the other clear helpers here, the passed value is ignored and the field is always
     * reset.
     */
    static void clearDiscovering(BluetoothManager manager, boolean value) {
        manager.discovering = false;
    }

    static void clearHeartbeatTimer(BluetoothManager manager, Timer timer) {
        manager.heartbeatTimer = null;
    }

    static void clearReconnecting(BluetoothManager manager, boolean value) {
        manager.reconnecting = false;
    }

    static void resetAckTimeout(BluetoothManager manager, long value) {
        manager.ackTimeout = 1000L;
    }

    static void clearCtrlThread(BluetoothManager manager, CtrlThread thread) {
        manager.ctrlThread = null;
    }

    static void clearUnpackThread(BluetoothManager manager, UnpackDataThread thread) {
        manager.unpackThread = null;
    }

    /**
     * Static bridge to connectDevice, returning its int result.
     */
    static int doConnect(BluetoothManager manager, String address) {
        return manager.connectDevice(address);
    }

    static void resetFrameIndex(BluetoothManager manager, byte value) {
        manager.frameIndex = 0;
    }

    static void clearCancelled(BluetoothManager manager, boolean value) {
        manager.cancelled = false;
    }

    static void clearConnectBroadcastThread(BluetoothManager manager, HandlerThread thread) {
        manager.connectBroadcastThread = null;
    }

    static void clearConnectReceiverRegistered(boolean value) {
        connectReceiverRegistered = false;
    }

    /**
     * Built on first use and cached in the static field, so later calls return the same array.
     */
    private static int[] downloadStateSwitchMap() {
        int[] table = BluetoothManager.downloadStateSwitchTable;
        if (table != null) {
            return table;
        }
        // Sized by the enum's value count; a slot left unset stays 0, which no case uses, so that
        // state falls to the default branch.
        int[] is = new int[DownloadState.allValues().length];
        // Catching NoSuchFieldError lets the table still be built if a constant is absent at run
        // time; for example, if DOWNLOAD_ERROR were missing, the other five states would keep
        // cases 1 to 5.
        try {
            is[DownloadState.DOWNLOAD_END.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_RECEIVE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_SEND_OK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_TIMEOUT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        BluetoothManager.downloadStateSwitchTable = is;
        return is;
    }

    private static int[] frameStateSwitchMap() {
        int[] table = BluetoothManager.frameStateSwitchTable;
        if (table != null) {
            return table;
        }
        // STX maps to case 1, then FRAMETYPE, the number and length bytes, FRAMEDATA, FRAMELRC and
        // finally FRAMEETX to 9, following the field order of a received frame.
        int[] is = new int[FrameState.allValues().length];
        try {
            is[FrameState.FRAMEDATA.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMEETX.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELENGTH_HI.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELENGTH_LO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELRC.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMENUMBER_HI.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMENUMBER_LO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMETYPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.STX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        BluetoothManager.frameStateSwitchTable = is;
        return is;
    }

    /**
     * T is erased at run time, so the cast never fails and t is thrown as is; this lets a checked
     * exception leave a method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
