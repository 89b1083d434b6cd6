/*
 * Opens a Bluetooth connection to one device, given its address, and holds the state that the
 * connection's worker threads and broadcast receivers share. tryOpenDevice runs under connectLock
 * and first resets the pairing flags, condition variables and framing buffers. It then powers on
 * the adapter if needed, registers the pairing and disconnect receivers on their own
 * HandlerThreads, bonds with the device if the bond state and needPair require it, and starts a
 * SetupConnectionThread. It waits on connectCondition for the result. On success it starts an
 * EventThread and an UnpackDataThread and marks the manager connected; on failure it removes the
 * receivers and threads it set up and returns a negative code.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase
{
    /**
     * Held as a string constant and not read by tryOpenDevice.
     */
    private static String version = "1.5.24.0107";

    /**
     * Copied from defaultAdapter once the address is valid; all later adapter calls in
     * tryOpenDevice go through this copy.
     */
    private BluetoothAdapter adapter;

    /**
     * Static context used for every registerReceiver and unregisterReceiver call, so it must be
     * set before tryOpenDevice runs.
     */
    static Context context2;

    /**
     * Looper thread that delivers the pairing broadcasts; it is quit on every exit path once it
     * has been started.
     */
    private HandlerThread broadcastThread = null;

    private Handler broadcastHandler = null;

    /**
     * Looper for the disconnect receiver; it is set to null after quit so that later code can tell
     * whether it is still running.
     */
    HandlerThread connectBroadcastThread = null;

    private Handler connectBroadcastHandler = null;

    /**
     * Static because connectStateReceiver is static: the registration is shared by all instances
     * and is done again only after a failure path has unregistered it.
     */
    static boolean connectReceiverRegistered = false;

    static boolean bondReceiverRegistered = false;

    boolean opening = false;

    /**
     * Created for each attempt but started only in the branches that go on to connect; the failure
     * paths cancel and interrupt it, then clear it.
     */
    SetupConnectionThread setupThread;
    EventThread ctrlThread = null;

    UnpackDataThread unpackThread = null;

    /**
     * Blocked on for up to 10 s after ResetAndOpenThread is started on the failure path, before
     * the setup thread is interrupted.
     */
    ConditionVariable abortCondition = null;

    int openAttempts = 0;

    String pinCode = "0000";

    /**
     * Address given to the last tryOpenDevice call, stored before it is validated.
     */
    String deviceAddress = null;

    boolean pairRequested = false;

    int retryCount = 0;

    boolean receiverReady = false;

    static boolean bluetoothStarted = false;

    /**
     * Starts at -1 and is set to 0 by tryOpenDevice.
     */
    int communicationMode = -1;

    boolean bondCancelled = false;

    /**
     * The same remote device object is also kept in the static connectedDevice2, so code without
     * an instance can reach it.
     */
    BluetoothDevice connectedDevice = null;
    static BluetoothDevice connectedDevice2 = null;

    int bondAttempts = 0;

    boolean scanning = false;

    /**
     * Cancelled and cleared when an open begins, so a pending scan timeout cannot fire during the
     * connection attempt.
     */
    private Timer mScanTimeoutTimer = null;

    /**
     * Returns 0 when connected or already connected, -1 for a malformed address, -3 when the
     * connect wait ran past 59 s, and -2 for every other failure. Every return path releases
     * connectLock first, and the method is also synchronized on the instance.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam)
    {
        // 连接重入处理。
        connectLock.lock();
        // Re-entry guard: once a previous call has set connected2, later calls return 0 without
        // touching any state.
        if (connected2) {
            connectLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        // Search is stopped before the connection attempt; the block below resets each flag and
        // condition left over from an earlier attempt.
        opening = true;
        stopSearchDevices();

        deviceAddress = identifiers;
        pairRequested = false;
        openAttempts = 0;
        retryCount = 0;
        communicationMode = 0;

        bondState = -1;
        bondCancelled = false;
        // A new condition for each attempt, so a signal left from an earlier pairing cannot wake
        // the bond wait below.
        pairCondition = new ConditionVariable();
        bondAttempts = 0;
        userBreak = false;
        bondReceiverRegistered = false;
        pairing = false;
        // The lock is replaced for each attempt rather than reused.
        stateLock = new ReentrantLock();
        bluetoothStarted = false;
        connectFailed = false;
        cancelled = false;
        reconnecting = false;
        pairState = -1;
        scanning = true;
        if (mScanTimeoutTimer != null)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            mScanTimeoutTimer.cancel();
            mScanTimeoutTimer = null;
        }

        // 清空通信收发缓冲区
        synchronized (frameLock)
        {
            // All framing fields are reset in one block under frameLock, so no holder of that lock
            // sees a cleared queue with a stale partial frame.
            frameState = FrameState.STX;
            sendQueue.clear();
            receiveQueue.clear();
            currentFrame = new CommFrame();
            frameIndex = 0;
        }

        // The Android check accepts only the upper-case, colon-separated 17-character form, so
        // lower-case hex fails here with -1.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
        {
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--bluetooth device is not legal," + identifiers);
            connectLock.unlock();
            return -1;
        }
        adapter = defaultAdapter;

        final BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        connectedDevice = device;
        connectedDevice2 = device;
        // 检查蓝牙是否打开,打开失败直接返回
        if (!adapter.isEnabled())
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");

            // The state broadcast is delivered on this separate looper because the calling thread
            // is blocked on enableCondition below and could not run the receiver itself.
            HandlerThread adapterReceiverRegisterThread = new HandlerThread("BluetoothOPThread");
            adapterReceiverRegisterThread.start();
            Handler adapterHandler = new Handler(adapterReceiverRegisterThread.getLooper());
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            // 蓝牙没打开，阻塞直到打开，10秒无响应返回错误
            try {
                context2.registerReceiver(adapterStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, adapterHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--IllegalStateException--1-1-");
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2;
            }
            // enable() returning false means the request could not be started; the receiver just
            // registered is removed before returning -2.
            if (!adapter.enable())
            {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--9--");
                }
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2; // 结束连接
            }
            // Waits at most 10 s; the result is then read from adapterEnabled, so a timeout and a
            // refused power-on both end in -2.
            enableCondition.block(10000L);
            // Closing resets the condition so that a later block waits again instead of passing at
            // once.
            enableCondition.close();
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice----unknown Exception catched--10--");
            }
            adapterReceiverRegisterThread.quit();
            if (!adapterEnabled)
            {
                connectLock.unlock();
                return -2;
            }
        }
        // Any running discovery is cancelled first, because device discovery slows down new
        // connections on Android.
        if (adapter.isDiscovering())
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        // Pairing requests and bond-state changes are delivered on this looper, since this thread
        // blocks on pairCondition and connectCondition while they arrive.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Highest priority puts this receiver ahead of other receivers of the same broadcasts when
        // they are delivered in order.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
        try {
            context2.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        receiverReady = false;
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered="
                + connectReceiverRegistered);
        // Any earlier registration is removed first; the IllegalArgumentException thrown when
        // nothing is registered is logged and ignored.
        if (!connectReceiverRegistered) {
            // 监听ACTION_ACL_DISCONNECTED广播

            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice----unknown Exception catched--11--");
            }
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectFilter.setPriority(Integer.MAX_VALUE);
            try {
                // ACL disconnects are watched for the whole life of the connection, so this
                // receiver stays registered on success and is removed only on failure paths.
                context2.registerReceiver(connectStateReceiver, connectFilter, null,
                        connectBroadcastHandler);
            } catch (IllegalStateException e) {
                // Both catch branches undo the pairing registration and both broadcast threads
                // before returning -2.
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--IllegalStateException--3-1-");
                broadcastThread.quit();
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.e(
                            "BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--12--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.e(
                            "BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--12--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        // 启动连接线程
        setupSucceeded = false;
        // The thread is built before the bond check, but each branch decides whether and when it
        // starts.
        setupThread = new SetupConnectionThread(this, device);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
        // A needPair of 0 skips pairing entirely and connects directly.
        if (needPair == 0)
        {
            BluetoothLog.w("BluetoothCommManager",
                    "tryOpenDevice--par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            // connectResult is 1 while the setup thread is running, 2 after success and 0 after
            // failure.
            connectResult = 1;
        }
        else if (device.getBondState() == BluetoothDevice.BOND_NONE)
        { // 未配对,发起配对
            bondedLastTime = false;
            try {
                boolean fake = ClsUtils.createBond(device.getClass(), device);
                // If the bond request is not started, the connection thread runs anyway without
                // waiting for pairing.
                if (!fake)
                {
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice--ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                }
                else
                {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                    // Waits up to 40 s, then checks the real bond state rather than why the wait
                    // ended, so a timeout and a rejected PIN both take the else branch.
                    pairCondition.block(40000L);
                    pairCondition.close();
                    // Cleared after use; a fresh condition is made at the start of the next
                    // attempt.
                    pairCondition = null;
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)// 配对成功
                    {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        connectResult = 1;
                    }
                    else
                    {// 配对失败
                        // 已经发起了连接，但是还没有配对完成已经失败,需要close
                        broadcastThread.quit();
                        try
                        {
                            context2.unregisterReceiver(pairingReceiver);
                        }
                        catch (IllegalArgumentException e2)
                        {
                            BluetoothLog
                                    .e("BluetoothCommManager",
                                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        }
                        catch (Exception e2)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--13--");
                        }
                        // 如果广播线程还存在，先退出。
                        if (connectBroadcastThread != null)
                        {
                            connectBroadcastThread.quit();
                            connectBroadcastThread = null;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--broadcastThreadConnect=null");

                        // 取消广播监听
                        try
                        {
                            context2.unregisterReceiver(connectStateReceiver);
                            connectReceiverRegistered = false;
                        }
                        catch (IllegalArgumentException e)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--Receiver not registered--133--");
                        }
                        catch (Exception e)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--14--");
                        }

                        // The setup thread has not been started on this path, so it is only
                        // cancelled and interrupted before being cleared.
                        connectResult = 0;
                        if (setupThread != null)
                        {
                            setupThread.cancel();
                            SetupConnectionThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            }
                            catch (Exception e3) {
                                BluetoothLog.w("BluetoothCommManager",
                                        ("Exception-1-thread_temp.interrupt Exception:" + e3));
                            }
                            setupThread = null;
                        }
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException e2)
                        {
                            e2.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager",
                                "tryOpenDevice----pair timeout or pinCode wrong");
                        connectLock.unlock();
                        return -2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                if (setupThread == null) {
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice--mSetupConnectionThread=null--1--");
                    broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        BluetoothLog
                                .e("BluetoothCommManager",
                                        "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                    } catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice----unknown Exception catched--13--");
                    }
                    // 如果广播线程还存在，先退出。
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice--broadcastThreadConnect=null");

                    // 取消广播监听
                    try {
                        context2.unregisterReceiver(connectStateReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e1) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice--Receiver not registered--133--");
                    } catch (Exception e1) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice----unknown Exception catched--14--");
                    }
                    connectResult = 0;
                    if (setupThread != null) {
                        setupThread.cancel();
                        SetupConnectionThread thread_temp = setupThread;
                        try {
                            thread_temp.interrupt();
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    ("Exception-1-thread_temp.interrupt Exception:" + e1));
                        }
                        setupThread = null;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice----mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            } // try catch
        }
        else
        {
            // 已经配对，直接连接
            bondedLastTime = true;
            BluetoothLog
                    .w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        }

        // 启动连接处理
        long startTS = System.currentTimeMillis();
        // Up to 60 s for the outcome of the setup thread; setupSucceeded is read afterwards, so a
        // signal and a timeout are told apart only by that flag.
        connectCondition.block(60000); // 连接超时
        connectCondition.close();
        long endTS = System.currentTimeMillis();
        long costTs = endTS - startTS;
        // The pairing receiver and its thread are removed on both outcomes, because pairing is
        // over by now.
        broadcastThread.quit();
        try
        {
            context2.unregisterReceiver(pairingReceiver);
        }
        catch (IllegalArgumentException e2)
        {
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        }
        catch (Exception e2)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }
        // 判断是连接成功还是超时或者断开了
        if (setupSucceeded)
        {
            // A user break that arrives after the link is set up still fails the open, and
            // closeResourceInner releases what the setup built.
            if (userBreak)
            {
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                connectLock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
            // The control and unpack threads start only after a successful setup, and both get
            // this manager as their shared state.
            ctrlThread = new EventThread(this); // 启动控制线程
            ctrlThread.start();

            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
            unpackThread = new UnpackDataThread(this);
            unpackThread.start();

            // A 100 ms pause comes between starting the two threads and setting connected2 and
            // connectResult.
            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // Setting connected2 makes later tryOpenDevice calls return 0 at the re-entry guard.
            connected2 = true;
            connecting = false;
            setupThread = null;
            connectResult = 2;
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
            connectLock.unlock();
            return 0;
        }
        else
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="
                    + setupSucceeded);
        }

        // Failure path: the disconnect receiver and its looper are removed because no link remains
        // for them to watch.
        if (connectBroadcastThread != null)
        {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }
        else
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");

        // 取消广播监听
        try
        {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
        }
        catch (IllegalArgumentException e1)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
        }
        catch (Exception e1)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
        }

        // connectFailed is set before the reset thread starts.
        connectFailed = true;

        connectResult = 0;
        if (setupThread != null)
        {
            // If a setup thread is still held, ResetAndOpenThread is started and given up to 10 s
            // on abortCondition before the setup thread is interrupted and cleared.
            new ResetAndOpenThread(this).start();
            abortCondition.block(10000L);

            abortCondition.close();
            SetupConnectionThread thread_temp = setupThread;
            try {
                thread_temp.interrupt();
            }
            catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", ("Exception-1-thread_temp.interrupt Exception:" + e2));
            }
            setupThread = null;
        }
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException e2)
        {
            e2.printStackTrace();
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
        connectLock.unlock();
        // With the 60 s wait above, a timeout gives a costTs of about 60000, over 59000, so -3; a
        // failure signalled after, say, 5000 ms gives -2.
        if (costTs > 59000L)
            return -3;
        return -2;
    }

    /**
     * Guards the whole open sequence; every return in tryOpenDevice unlocks it.
     */
    Lock connectLock = null;
    Lock stateLock = null;

    /**
     * True only after a successful open; it is the flag the re-entry guard checks.
     */
    boolean connected2 = false;

    boolean connecting = false;
    /**
     * Cleared before the setup thread starts and read after the connect wait to choose success or
     * failure.
     */
    boolean setupSucceeded = false;

    /**
     * Blocked on for up to 60 s in tryOpenDevice, and closed afterwards so the next attempt waits
     * again.
     */
    ConditionVariable connectCondition = null;

    /**
     * Exists only during the bond wait: it is created at the start of an attempt and set to null
     * after the 40 s wait.
     */
    ConditionVariable pairCondition = null;

    long timeout = 5000L;

    boolean connectFailed = false;

    boolean bondedLastTime = false;
    boolean cancelled = false;
    boolean reconnecting = false;

    /**
     * 0 skips bonding and connects at once; any other value, including the default -1, goes
     * through the bond-state check.
     */
    short needPair = -1;
    short pairState = -1;

    /**
     * Framing position, reset to STX with the queues and currentFrame under frameLock.
     */
    FrameState frameState = FrameState.STX;

    ArrayList sendQueue = new ArrayList<>();
    ArrayList receiveQueue = new ArrayList<>();
    CommFrame currentFrame = null;
    /**
     * Byte counter, reset to 0 together with the other framing fields.
     */
    byte frameIndex = 0;

    /**
     * Lock for frameState, sendQueue, receiveQueue, currentFrame and frameIndex.
     */
    Object frameLock = new Object();

    boolean userBreak = false;

    boolean pairing = false;

    int connectResult;

    int bondState = -1;

    /**
     * Read after the 10 s enable wait; false makes tryOpenDevice return -2.
     */
    boolean adapterEnabled = false;

    /**
     * Blocked on for at most 10 s while the adapter powers on, and closed right after.
     */
    ConditionVariable enableCondition = null;

    /**
     * Source of the adapter that tryOpenDevice copies into adapter.
     */
    BluetoothAdapter defaultAdapter = null;

    /**
     * Registered only while tryOpenDevice waits for the adapter to power on, on its own
     * short-lived looper.
     */
    private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(this);

    /**
     * Static, so a single receiver object serves every instance, in step with the static
     * connectReceiverRegistered flag.
     */
    static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();

    /**
     * Registered for PAIRING_REQUEST and BOND_STATE_CHANGED during one open attempt and always
     * unregistered before tryOpenDevice returns from the later steps.
     */
    private BroadcastReceiver pairingReceiver = new PairingReceiver(this);

    ConditionVariable downloadCondition = null;

}
