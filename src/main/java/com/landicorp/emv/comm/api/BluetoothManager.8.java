/*
 * Opens a Bluetooth link to one remote device by address and blocks the caller until the link is
 * up, has failed, or has timed out. openDeviceWithSetpin resets the per-connection state and frame
 * queues. If needed it turns the adapter on and waits on enableCondition. It registers receivers
 * for pairing, bond and ACL-disconnect broadcasts, each on its own handler thread. It then either
 * starts SetupConnectionThread at once or first calls ClsUtils.createBond and waits on
 * pairCondition. Last it waits up to 60 s on connectCondition and reads setupSucceeded, userBreak,
 * pairing, bondAttempts and adapterEnabled only after these waits, as results other code working
 * on this instance supplies.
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
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommFrame;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one connection's state as plain fields that open, the receivers built with this instance
 * and the worker threads share. The static fields (context2, the receiver flags,
 * connectStateReceiver, connectedDevice2) are shared by every instance.
 */
public class BluetoothManager extends CommunicationManagerBase {
    private static String version = "1.5.24.0107";

    private static final String TAG = "BluetoothCommManager";
    // BT
    private BluetoothAdapter adapter;
    /**
     * Static context used for every registerReceiver and unregisterReceiver call in open. It must
     * be set before open runs, because open never assigns it.
     */
    static Context context2;

    /**
     * Held for the whole of open and released on every return path. It starts as null, so it must
     * be assigned before open is called.
     */
    Lock connectLock = null;
    Lock stateLock = null;

    /**
     * Set to true only at the end of a successful open. While it is true, a later open returns 0
     * at once without touching any other state.
     */
    boolean connected2 = false;
    boolean connecting = false;
    boolean setupSucceeded = false;
    ConditionVariable connectCondition = null;
    /**
     * Recreated at the start of each open. It is waited on for up to 40 s after a bond request,
     * then closed and set to null.
     */
    ConditionVariable pairCondition = null;
    long timeout = 5000;

    CommunicationCallBack callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * Static guard so the single static connectStateReceiver is registered once across instances.
     * It is cleared again on each failure path that unregisters it.
     */
    static boolean connectReceiverRegistered = false;
    static boolean bondReceiverRegistered = false;
    boolean connectFailed = false;
    boolean bondedLastTime = false; // true-bonded last time, false-did not bond last time
    boolean cancelled = false;
    boolean opening = false;
    boolean reconnecting = false;
    /**
     * Any value other than 0, including the -1 default, sends open through the bond-state check
     * and possible bonding.
     */
    short needPair = -1; // 0-this phone can not pair here
    /**
     * Set to 0 when the bond wait ends without a bond but open goes on to connect anyway.
     */
    short pairState = -1; // 0-pairing was not confirmed

    SetupConnectionThread setupThread;

    EventThread ctrlThread = null;
    UnpackDataThread unpackThread = null;

    /**
     * Waited on for up to 10 s after ReinitThread starts on the failed-connect path. It must be
     * non-null before open reaches that point.
     */
    ConditionVariable abortCondition = null;

    int openCount = 0;
    String pinCode = "0000";
    boolean connected = false;
    String deviceAddress = null;
    boolean pairRequested = false;

    int retryCount = 0;
    boolean receiverReady = false;
    static boolean bluetoothStarted = false;
    /**
     * Stays -1 until open maps the requested CommunicationMode to MODE_MASTERSLAVE or MODE_DUPLEX.
     */
    int communicationMode = -1;

    public static final int MODE_MASTERSLAVE = 0;
    public static final int MODE_DUPLEX = 1;

    boolean bondCancelled = false;

    BluetoothDevice connectedDevice = null;
    static BluetoothDevice connectedDevice2 = null;

    int bondAttempts = 0;

    boolean scanning = false;
    private Timer scanTimeoutTimer = null;

    /**
     * The frame parser state, both queues, currentFrame and frameIndex are guarded by frameLock
     * and reset together at each open.
     */
    FrameState frameState = FrameState.STX;
    ArrayList sendQueue = new ArrayList<>();
    ArrayList receiveQueue = new ArrayList<>();
    CommFrame currentFrame = null;
    byte frameIndex = 0;
    Object frameLock = new Object();

    boolean userBreak = false;
    boolean pairing = false;
    /**
     * Static flag that open clears once its connect wait has ended.
     */
    static boolean connectWaiting = false;
    /**
     * Set by open to 1 once the setup thread has been started, 2 after a full successful connect,
     * and 0 on an aborted or failed attempt.
     */
    int connectResult;
    int bondState = -1;
    boolean adapterEnabled = false;
    /**
     * Waited on for up to 10 s while the adapter is being switched on. Like connectCondition, it
     * is never created in open, so it must already exist.
     */
    ConditionVariable enableCondition = null;
    BluetoothAdapter defaultAdapter = null;
    /**
     * Registered only while open switches the adapter on, and unregistered right after that wait,
     * whether or not the adapter came up.
     */
    private final BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver(this);
    /**
     * One static receiver for ACL disconnects, shared by all instances and tracked through
     * connectReceiverRegistered.
     */
    static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
    /**
     * Handles pairing-request and bond-state broadcasts. It is registered for the length of one
     * open and removed after the connect wait or on an early failure.
     */
    private BroadcastReceiver pairingReceiver = new PairingRequestReceiver(this);
    ConditionVariable stateCondition = null;

    /**
     * Opens the bluetooth device, pairing it with the given pin code when needed.
     *
     * @param address
     *            bluetooth address eg.00:11:22:33:44:55
     * @param pin
     *            pin code eg."0000"
     * @param communicationCallback
     *            communication callback
     * @param mode
     *            MODE_MASTERSLAVE or MODE_DUPLEX
     *
     * @return 0 on success, -1 if the address is illegal, -2 if the connection failed,
     *         -3 if the mode is wrong or the connection timed out
     */
    @Override
    public synchronized int openDeviceWithSetpin(String address, String pin,
                                                 CommunicationCallBack communicationCallback, CommunicationMode mode) {
        // Taken before the try so that the RuntimeException handler below can always release it.
        // Each explicit return unlocks first.
        connectLock.lock();
        try {
        // An already-open link short-circuits here and does not reset any state.
        if (connected2) {
            connectLock.unlock();
            return 0;
        }
        else {
            BluetoothLog.w(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
            BluetoothLog.w(TAG, "mac=" + address);
            // A null or unknown mode falls through to the -3 branch before any connection state
            // has been changed.
            if (mode == CommunicationMode.MODE_DUPLEX) {
                communicationMode = MODE_DUPLEX;
                BluetoothLog.w(TAG, "opening device--CommunicationMode=MODE_DUPLEX");
            } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
                communicationMode = MODE_MASTERSLAVE;
                BluetoothLog.w(TAG, "opening device--CommunicationMode=MODE_MASTERSLAVE");
            } else {
                BluetoothLog.w(TAG, "opening device--CommunicationMode error");
                connectLock.unlock();
                return -3;
            }
            opening = true;
            // If is scanning, stop it.
            CommunicationManagerBase.stopSearchDevices();

            // From here on the fields are reset even for a call that later fails on the address
            // check. So a -1 return still leaves the callback, pin, address and a fresh
            // pairCondition and stateLock in place.
            connected = true;
            this.pinCode = pin;
            this.deviceAddress = address;
            callback = communicationCallback;
            this.pairRequested = false;
            this.openCount = 0;
            this.retryCount = 0;
            this.bondState = -1;
            this.bondCancelled = false;
            pairCondition = new ConditionVariable();
            bondAttempts = 0;
            userBreak = false;
            // The static bond flag is cleared per open, which affects every instance that reads
            // it.
            bondReceiverRegistered = false;
            pairing = false;
            stateLock = new ReentrantLock();
            bluetoothStarted = false;
            connectFailed = false;
            cancelled = false;
            reconnecting = false;
            pairState = -1;
            scanning = false;
            if (scanTimeoutTimer != null) {
                BluetoothLog.w(TAG, "cancel mScanTimeoutTimer--5");
                scanTimeoutTimer.cancel();
                scanTimeoutTimer = null;
            }

            // Resetting the parser and queues under frameLock lets any thread that takes the same
            // lock see the whole reset at once, never half of it.
            synchronized (frameLock) {
                frameState = FrameState.STX;
                sendQueue.clear();
                receiveQueue.clear();
                currentFrame = new CommFrame();
                frameIndex = 0;
            }
            // checkBluetoothAddress needs the upper-case colon form, so for example
            // "00:11:22:33:44:55" passes and the same address in lower case returns -1.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                BluetoothLog.e(TAG, "bluetooth device is not legal," + address);
                connectLock.unlock();
                return -1;
            }

            // defaultAdapter is never set in this method, so it must be assigned before open is
            // called.
            adapter = defaultAdapter;

            BluetoothDevice bluetoothDevice = adapter
                    .getRemoteDevice(address);
            // The device is stored both per instance and in the static field, so other code can
            // reach it through either one.
            connectedDevice = bluetoothDevice;
            connectedDevice2 = bluetoothDevice;

            // A disabled adapter is switched on here, and open waits for it before any pairing or
            // connecting begins.
            if (!adapter.isEnabled()) {
                BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");

                // A short-lived looper thread so the state-change receiver runs while the calling
                // thread sits blocked on enableCondition.
                HandlerThread broadcastThreadBtOP = new HandlerThread("BluetoothOPThread");

                broadcastThreadBtOP.start();

                Handler broadcastHandlerBtOP = new Handler(
                        broadcastThreadBtOP.getLooper());

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                try {
                    // Registering before calling enable means a state change that arrives right
                    // after enable() is still delivered to the receiver.
                    context2.registerReceiver(adapterStateReceiver, new IntentFilter(
                            "android.bluetooth.adapter.action.STATE_CHANGED"),

                            null, broadcastHandlerBtOP);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e(TAG, "IllegalStateException--1-4-");
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();

                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--11--");
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();
                    return -2;
                }

                // A false result means the enable request could not be started. The receiver and
                // its thread are removed and open returns -2.
                boolean ret = adapter.enable();

                if(!ret){
                    BluetoothLog.e(TAG, "Bluetooth is opening failed !");
                    try {
                        context2.unregisterReceiver(adapterStateReceiver);
                    } catch (IllegalArgumentException e1) {
                        BluetoothLog.w(TAG, "IllegalArgumentException");
                    } catch (Exception e1) {
                        BluetoothLog.w(TAG,"--unknown Exception catched--33--");
                    }
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();
                    return -2;
                }

                // Returns when the condition is opened or after 10 s. close() resets it so the
                // next open waits again rather than passing straight through.
                enableCondition.block(10000);
                enableCondition.close();

                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w(TAG, "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--34--");
                }

                broadcastThreadBtOP.quit();

                // adapterEnabled alone decides the result. If the 10 s wait ran out without it
                // becoming true, open gives -2 after cleanup.
                if (!adapterEnabled) {
                    connectLock.unlock();
                    return -2;
                }
            }
            // Any discovery still running is cancelled before pairing and connecting begin.
            if (adapter.isDiscovering()) {
                BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
                adapter.cancelDiscovery();
            }

            // A dedicated looper for pairingReceiver, so pairing and bond broadcasts are handled
            // off the thread that is blocked in open.
            broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();

            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter bluetoothPairingRequest = new IntentFilter();

            bluetoothPairingRequest
                    .addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // The highest priority makes this receiver among the first to get the ordered
            // pairing-request broadcast.
            bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);

            try {
                // If registration fails, only the new broadcast thread is stopped and open returns
                // -2. Nothing else has been registered yet on this path.
                context2.registerReceiver(pairingReceiver, bluetoothPairingRequest,null, broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e(TAG, "IllegalStateException--2-4-");
                broadcastThread.quit();
                connectLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--12--");
                broadcastThread.quit();
                connectLock.unlock();
                return -2;
            }

            receiverReady = false;

            BluetoothLog.w(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
                                            + BluetoothManager.connectReceiverRegistered);
            // Registers the static disconnect receiver only if no instance has it registered. The
            // unregister call first clears any stale registration, and if none exists the
            // resulting IllegalArgumentException is only logged.
            if (connectReceiverRegistered == false) {
                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w(TAG, "Receiver not registered--9--");
                } catch (Exception e1) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--35--");
                }

                connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
                connectBroadcastThread.start();

                connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

                IntentFilter connectFilter = new IntentFilter();
                connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                connectFilter.setPriority(Integer.MAX_VALUE);

                try {
                    // If this registration fails, both the pairing receiver and its thread are
                    // undone as well, so nothing stays registered after the -2 return.
                    context2.registerReceiver(connectStateReceiver,connectFilter, null, connectBroadcastHandler);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    BluetoothLog.e(TAG, "IllegalStateException--3-4-");
                    broadcastThread.quit();

                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
                    } catch (Exception e) {
                        BluetoothLog.w(TAG, "--unknown Exception catched--36--");
                    }

                    connectBroadcastThread.quit();
                    connectLock.unlock();

                    return -2;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--14--");
                    broadcastThread.quit();

                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
                    } catch (Exception e) {
                        BluetoothLog.w(TAG, "--unknown Exception catched--36--");
                    }

                    connectBroadcastThread.quit();
                    connectLock.unlock();

                    return -2;
                }

                connectReceiverRegistered = true;
            }

            // Cleared before the setup thread exists, so a true value left over from an earlier
            // open cannot be read after the connect wait.
            setupSucceeded = false;
            // The thread is built but not started. Each branch below that goes on to connect
            // starts it as a daemon and sets connectResult to 1.
            setupThread = new SetupConnectionThread(this, bluetoothDevice);
            BluetoothLog.w(TAG, "opendevice()--cancelDiscovery");
            adapter.cancelDiscovery();
            BluetoothLog.w(TAG, "phone model=" + Build.MODEL);
            // needPair 0 skips pairing entirely and connects straight away.
            if (needPair == 0) // setting file indicate this phone can
            // not pair
            {
                BluetoothLog.w(TAG,"par file indicate this phone can not pair here.");
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            } else {
                // A device already bonded or still bonding is connected straight away. Only
                // BOND_NONE leads to a bond request.
                int bondState = bluetoothDevice.getBondState();

                if(bondState != BluetoothDevice.BOND_NONE){
                    bondedLastTime = true;
                    BluetoothLog.w(TAG, "bonded last time, connect directly");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                }
                else{
                    bondedLastTime = false;

                    boolean c = false;
                    try {
                        Class<?> bluetoothDeviceClass = bluetoothDevice.getClass();

                        // The bond request goes through the ClsUtils helper. A false result skips
                        // the bond wait and still tries the connection.
                        c = ClsUtils.createBond(bluetoothDeviceClass,
                                bluetoothDevice);

                        if (!c) {
                            BluetoothLog.e(TAG, "ClsUtils.createBond fail.");

                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;

                        } else {
                            BluetoothLog.w(TAG, "opendevice()--wait pair");

                            // r is true if another thread opened pairCondition within 40 s, and
                            // false if the full 40 s passed.
                            boolean r = pairCondition.block(40000);

                            pairCondition.close();
                            pairCondition = null;

                            // The bond state is read again after the wait, so a bond that finished
                            // even without a signal still leads to a connect.
                            if (bluetoothDevice.getBondState() ==BluetoothDevice.BOND_BONDED) {
                                // bond success
                                setupThread.setDaemon(true);
                                setupThread.start();
                                connectResult = 1;
                            }
                            else {
                                BluetoothLog.d(TAG, "pairing="+pairing+",block ret="+r+",creabBondCount="+bondAttempts);
                                // With no pairing in progress and a wait that ran out, the attempt
                                // goes ahead unbonded, with pairState set to 0.
                                if(!pairing && r==false ){
                                    pairState = 0;
                                    setupThread.setDaemon(true);
                                    setupThread.start();
                                    connectResult = 1;
                                }
                                else{

                                    // Gives up with -2 when pairing is still flagged or fewer than
                                    // 6 bond attempts were counted. For example pairing=false,
                                    // r=true and bondAttempts=2 aborts here, while bondAttempts=6
                                    // takes the else branch and connects anyway.
                                    if(pairing || bondAttempts<6){
                                        broadcastThread.quit();
                                        try {
                                            context2.unregisterReceiver(pairingReceiver);
                                        } catch (IllegalArgumentException e) {
                                            BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
                                        } catch (Exception e) {
                                            BluetoothLog.w(
                                                    TAG,
                                                    "--unknown Exception catched--37--");
                                        }

                                        if(connectBroadcastThread!=null){
                                            connectBroadcastThread.quit();
                                            connectBroadcastThread = null;
                                        }
                                        else{
                                            BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                                        }

                                        try {
                                            context2.unregisterReceiver(connectStateReceiver);
                                            connectReceiverRegistered = false;
                                        } catch (IllegalArgumentException e1) {
                                            BluetoothLog.w(TAG,"Receiver not registered--133--");
                                        } catch (Exception e1) {
                                            BluetoothLog.w(TAG,"--unknown Exception catched--38--");
                                        }
                                        // Tears down both receivers and their threads, then
                                        // cancels the setup thread, which was never started on
                                        // this path.
                                        connectResult = 0;
                                        if(setupThread!=null){
                                            setupThread.cancel3();

                                            Thread thread_temp = setupThread;

                                            try{
                                                // Interrupting a thread that has not started has no
                                                // effect in Java. The reference is dropped
                                                // afterwards so nothing later starts it.
                                                thread_temp.interrupt();
                                            } catch (Exception e1) {
                                                BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e1);
                                            }

                                            setupThread = null;
                                        }

                                        try {
                                            // A short pause before the failure return, with the
                                            // lock still held.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        BluetoothLog.e(TAG, "opendevice--pair timeout or pinCode wrong");
                                        connectLock.unlock();
                                        return -2;

                                    }
                                    else{
                                        pairState=0;
                                        setupThread.setDaemon(true);
                                        setupThread.start();
                                        connectResult = 1;
                                    }

                                }

                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        BluetoothLog.e(TAG, "Exception e--ClsUtils.createBond fail.");
                        // The teardown and -2 return happen only if setupThread has been cleared.
                        // Otherwise the existing thread is started as in the other connect
                        // branches.
                        if (setupThread == null) {

                            BluetoothLog.e(TAG, "mSetupConnectionThread=null--4--");
                            broadcastThread.quit();

                            try {
                                context2.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException e2) {
                                BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
                            } catch (Exception e2) {
                                BluetoothLog.w(TAG,"--unknown Exception catched--37--");
                            }

                            if(connectBroadcastThread!=null){
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            }else{
                                BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                            }

                            try {
                                context2.unregisterReceiver(connectStateReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e2) {
                                BluetoothLog.w(TAG,"Receiver not registered--133--");
                            } catch (Exception e2) {
                                BluetoothLog.w(TAG,"--unknown Exception catched--38--");
                            }

                            connectResult = 0;

                            if(setupThread != null){
                                setupThread.cancel3();

                                Thread thread_temp = setupThread;

                                try{
                                    thread_temp.interrupt();
                                } catch (Exception e2) {
                                    BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e2);
                                }

                                setupThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }

                            BluetoothLog.e(TAG, "opendevice--mSetupConnectionThread=null,return -2");
                            connectLock.unlock();
                            return -2;
                        }
                        else{
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        }
                    }
                }
            }

            // The start time lets the failure path tell a full connect timeout apart from an
            // earlier failure signal.
            long t1 = System.currentTimeMillis();

            // Waits up to 60 s for the setup outcome. close() resets the condition for the next
            // open.
            connectCondition.block(60000);
            connectCondition.close();

            long t2 = System.currentTimeMillis();

            long span = t2-t1;
            connectWaiting = false;

            // The pairing receiver and its thread are removed whatever the outcome. The disconnect
            // receiver stays registered on success.
            broadcastThread.quit();

            try {
                context2.unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
            } catch (Exception e) {
                BluetoothLog.w(TAG, "--unknown Exception catched--39--");
            }

            if (setupSucceeded) {
                // BT setup connection success
                if (userBreak == false) {
                    BluetoothLog.e(TAG, "creat CtrlThread");
                    // Two worker threads start only after a successful setup, and both get this
                    // instance and a zero byte argument.
                    ctrlThread = new EventThread(this, (byte) 0);
                    ctrlThread.start();
                    BluetoothLog.e(TAG, "creat UnpackDataThread");
                    unpackThread = new UnpackDataThread(this, (byte) 0);
                    unpackThread.start();

                    {
                        try {
                            // Pauses 100 ms after starting the workers, before the link is marked
                            // connected and setupThread is dropped.
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        // From here on, further calls to open return 0 straight away until this
                        // flag is cleared elsewhere.
                        connected2 = true;
                        this.connecting = false;
                        connectResult = 2;
                        setupThread = null;
                        BluetoothLog.e(TAG, "connecting bluetooth success");
                    }

                } else {
                    BluetoothLog.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
                    closeResourceInner();
                    connectLock.unlock();
                    return -2;
                }

            } else
            {
                // Failure path: the disconnect receiver and its thread are removed, and
                // connectFailed and connectResult record the failed attempt.
                BluetoothLog.e(TAG, "mSetupConnectionSuccess=" + setupSucceeded);

                if(this.connectBroadcastThread!=null){
                    connectBroadcastThread.quit();
                    connectBroadcastThread = null;
                }
                else{
                    BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                }

                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w(TAG,"Receiver not registered--133--");
                } catch (Exception e) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--40--");
                }

                connectFailed = true;
                connectResult = 0;

                // When a setup thread exists, ReinitThread is started and open waits up to 10 s on
                // abortCondition before interrupting the setup thread and dropping it.
                if(setupThread != null){
                    ReinitThread dbgTH = new ReinitThread(this);
                    dbgTH.start();

                    abortCondition.block(10000);
                    abortCondition.close();

                    Thread thread_temp = setupThread;

                    try{
                        thread_temp.interrupt();
                    } catch (Exception e2) {
                        BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e2);
                    }

                    setupThread = null;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                BluetoothLog.e(TAG, "connecting bluetooth failed");
                connectLock.unlock();
                // waited out the whole connect timeout
                if(span >59000 ){
                    return -3;
                }
                else{
                    return -2;
                }
            }
            // The single success return, reached only after connected2 has been set to true.
            connectLock.unlock();
            return 0;
        }
        } catch (RuntimeException re) {
            connectLock.unlock();
            throw re;
        }

    }

}
