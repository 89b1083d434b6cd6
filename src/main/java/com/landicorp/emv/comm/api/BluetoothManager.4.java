/*
 * Manages one Bluetooth link to a device chosen by MAC address. tryOpenDevice resets per-attempt
 * state and turns the adapter on if it is off. It then registers receivers for pairing, bond and
 * ACL-disconnect broadcasts on their own HandlerThreads, bonds when required, and hands the
 * connect attempt to a SetupConnectionThread. The calling thread waits on ConditionVariables with
 * bounded timeouts and reads the outcome from fields such as adapterEnabled, pairing, bondAttempts
 * and setupSucceeded once each wait ends. On success it starts an EventThread and an
 * UnpackDataThread and marks the manager connected; on failure it releases what it registered and
 * returns a negative code.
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

public class BluetoothManager extends CommunicationManagerBase {
    private static String version = "1.5.24.0107";
    /**
     * Set from defaultAdapter only after the identifier passes the MAC format check; every later
     * adapter call in tryOpenDevice goes through this field.
     */
    private BluetoothAdapter adapter;
    /**
     * Static, so every instance registers and unregisters its receivers through the same Context.
     */
    static Context context2;
    /**
     * Held for the whole of tryOpenDevice on top of the method's monitor; each return in that
     * method unlocks it first, including the early exits.
     */
    Lock connectLock = null;
    /**
     * Replaced with a new ReentrantLock at the start of every open attempt, so each attempt starts
     * from an unheld lock.
     */
    Lock stateLock = null;
    /**
     * Once true, tryOpenDevice returns 0 at once without resetting or registering anything.
     */
    boolean connected2 = false;
    boolean connecting = false;
    boolean setupSucceeded = false;
    /**
     * Waited on for at most 60 s after the setup thread starts; the measured length of that wait
     * also chooses between the -2 and -3 failure codes.
     */
    ConditionVariable connectCondition = null;
    /**
     * Recreated for every open attempt; on the createBond path it is closed and set to null right
     * after the 40 s pairing wait.
     */
    ConditionVariable pairCondition = null;
    long timeout = 5000;
    CommunicationCallBack callback = null;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * Static and shared by all instances: while true, tryOpenDevice keeps the existing
     * ACL-disconnect receiver and does not create connectBroadcastThread.
     */
    static boolean connectReceiverRegistered = false;
    static boolean bondReceiverRegistered = false;
    boolean connectFailed = false;
    boolean bondedLastTime = false;
    boolean cancelled = false;
    boolean opening = false;
    boolean reconnecting = false;
    /**
     * A value of 0 makes tryOpenDevice skip bonding and start the connect attempt directly; it
     * starts at -1 and tryOpenDevice never assigns it directly.
     */
    short needPair = -1;
    /**
     * Set to 0 in tryOpenDevice when the pairing wait ended without a bond but the connect attempt
     * is still started.
     */
    short pairState = -1;
    /**
     * Created fresh for each attempt and set back to null once tryOpenDevice is done with it,
     * whether the connection succeeded or failed.
     */
    SetupConnectionThread setupThread;
    EventThread ctrlThread = null;
    UnpackDataThread unpackThread = null;
    ConditionVariable abortCondition = null;
    int pendingCount = 0;
    String deviceAddress = null;
    boolean pairRequested = false;
    int retryCount = 0;
    boolean receiverReady = false;
    static boolean bluetoothStarted = false;
    /**
     * Starts at -1; tryOpenDevice stores 1 for duplex or 0 for master/slave, and rejects any other
     * mode with -3 before resetting other state.
     */
    int communicationMode = -1;
    public static final int MODE_MASTERSLAVE = 0;
    public static final int MODE_DUPLEX = 1;
    boolean bondCancelled = false;
    BluetoothDevice connectedDevice = null;
    /**
     * Static copy of connectedDevice, written together with it, so the target device is reachable
     * without an instance.
     */
    static BluetoothDevice connectedDevice2 = null;
    /**
     * Compared with 6 after a pairing wait that ended without a bond: below 6, or while pairing is
     * set, the open is abandoned.
     */
    int bondAttempts = 0;
    boolean scanning = false;
    private Timer scanTimeoutTimer = null;
    /**
     * Reset to STX together with both queues, currentFrame and frameIndex at each open, so no
     * partial frame from an earlier link is kept.
     */
    FrameState frameState = FrameState.STX;
    ArrayList sendQueue = new ArrayList();
    ArrayList receiveQueue = new ArrayList();
    CommFrame currentFrame = null;
    byte frameIndex = 0;
    /**
     * Guards frameState, sendQueue, receiveQueue, currentFrame and frameIndex as one group.
     */
    Object frameLock = new Object();
    boolean userBreak = false;
    boolean pairing = false;
    /**
     * Holds 1 (written as MODE_DUPLEX) once the setup thread has been started, 0 after a failed
     * attempt and 2 after a successful one.
     */
    int connectResult;
    int bondState = -1;
    /**
     * Read after the adapter-enable wait; false makes tryOpenDevice return -2 even when enable()
     * accepted the request.
     */
    boolean adapterEnabled = false;
    ConditionVariable enableCondition = null;
    BluetoothAdapter defaultAdapter = null;
    /**
     * Registered only while tryOpenDevice waits for the adapter to turn on, with its callbacks on
     * the BluetoothOPThread looper, and unregistered right after that wait.
     */
    private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(this);
    /**
     * Static and shared, matching the static connectReceiverRegistered flag; its filter in
     * tryOpenDevice holds only ACL_DISCONNECTED.
     */
    static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
    /**
     * Listens for PAIRING_REQUEST and BOND_STATE_CHANGED on broadcastThread for the span of one
     * open attempt.
     */
    private BroadcastReceiver pairingReceiver = new PairingReceiver(this);
    ConditionVariable downloadCondition = null;

    /**
     * Opens a Bluetooth connection to the device with the given MAC address,
     * enabling the adapter and pairing first when needed.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam, CommunicationCallBack cb, CommunicationMode mode) {
        long startTimeMS;
        this.connectLock.lock();
        // A second call on a link that is already open reports success and changes nothing.
        if (this.connected2) {
            this.connectLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        // The mode is checked before any per-attempt field is reset, so a bad mode leaves the
        // previous attempt's values untouched.
        if (mode == CommunicationMode.MODE_DUPLEX) {
            this.communicationMode = MODE_DUPLEX;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            this.communicationMode = 0;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode error");
            this.connectLock.unlock();
            return -3;
        }
        // Per-attempt flags and counters are cleared here so that values such as bondCancelled,
        // userBreak or bondAttempts left from an earlier attempt do not steer this one.
        this.opening = true;
        // Any running search is stopped first; discovery is cancelled again further down once the
        // adapter is known to be on.
        stopSearchDevices();
        this.deviceAddress = identifiers;
        this.callback = cb;
        this.pairRequested = false;
        this.pendingCount = 0;
        this.retryCount = 0;
        this.bondState = -1;
        this.bondCancelled = false;
        this.pairCondition = new ConditionVariable();
        this.bondAttempts = 0;
        this.userBreak = false;
        bondReceiverRegistered = false;
        this.pairing = false;
        this.stateLock = new ReentrantLock();
        bluetoothStarted = false;
        this.connectFailed = false;
        this.cancelled = false;
        this.reconnecting = false;
        this.pairState = -1;
        this.scanning = true;
        // A scan timeout timer left from a search is cancelled and dropped so it cannot fire
        // during the connect.
        if (this.scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            this.scanTimeoutTimer.cancel();
            this.scanTimeoutTimer = null;
        }
        // Done under frameLock so any code that also takes this lock sees either the old frame
        // state or the fully reset one.
        synchronized (this.frameLock) {
            this.frameState = FrameState.STX;
            this.sendQueue.clear();
            this.receiveQueue.clear();
            this.currentFrame = new CommFrame();
            this.frameIndex = (byte) 0;
        }
        // Only a well-formed MAC string goes on; any other identifier falls through to the -1
        // return at the end of the method.
        if (BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            this.adapter = this.defaultAdapter;
            BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
            this.connectedDevice = device;
            connectedDevice2 = device;
            // With the adapter off, it is switched on here, and the method waits up to 10 s for
            // the state-change broadcast before continuing.
            if (!this.adapter.isEnabled()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
                // The state receiver gets its own looper thread, so its callbacks still run while
                // this thread is blocked in the enable wait.
                HandlerThread operationThread = new HandlerThread("BluetoothOPThread");
                operationThread.start();
                Handler operationHandler = new Handler(operationThread.getLooper());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A failed registration quits the looper thread and ends the open with -2.
                try {
                    context2.registerReceiver(this.adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, operationHandler);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
                // enable() returning false means the request was refused, so the method
                // unregisters, quits the thread and returns -2 without waiting.
                if (this.adapter.enable()) {
                    // The return value of block() is ignored; the outcome is taken from
                    // adapterEnabled, so a timed-out wait and a reported failure are handled
                    // alike.
                    this.enableCondition.block(10000);
                    this.enableCondition.close();
                    // Unregistering is best effort: an IllegalArgumentException for a receiver
                    // that is not registered is only logged.
                    try {
                        context2.unregisterReceiver(this.adapterStateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
                    }
                    operationThread.quit();
                    if (!this.adapterEnabled) {
                        this.connectLock.unlock();
                        return -2;
                    }
                } else {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
                    try {
                        context2.unregisterReceiver(this.adapterStateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--41--");
                    }
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
            }
            if (this.adapter.isDiscovering()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
                this.adapter.cancelDiscovery();
            }
            // Pairing and bond broadcasts are delivered on this dedicated looper thread; the
            // receiver stays registered until the connect wait ends or an error exit removes it.
            this.broadcastThread = new HandlerThread("examplecorpjdoebluetoothmangerbroadcastthread");
            this.broadcastThread.start();
            this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
            IntentFilter pairingFilter = new IntentFilter();
            pairingFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            pairingFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            // Highest filter priority, so this receiver is offered ordered broadcasts such as
            // PAIRING_REQUEST ahead of lower-priority receivers.
            pairingFilter.setPriority(Integer.MAX_VALUE);
            try {
                context2.registerReceiver(this.pairingReceiver, pairingFilter, null, this.broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
                this.broadcastThread.quit();
                this.connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
                this.broadcastThread.quit();
                this.connectLock.unlock();
                return -2;
            }
            this.receiverReady = false;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
            // The unregister call first clears any stale registration of the shared receiver; its
            // IllegalArgumentException when nothing was registered is expected and only logged.
            if (!connectReceiverRegistered) {
                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
                }
                this.connectBroadcastThread = new HandlerThread("examplecorpbluetoothmangerbroadcastthreadconnect");
                this.connectBroadcastThread.start();
                this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
                IntentFilter connFilter = new IntentFilter();
                connFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                connFilter.setPriority(Integer.MAX_VALUE);
                try {
                    context2.registerReceiver(connectStateReceiver, connFilter, null, this.connectBroadcastHandler);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
                    this.broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(this.pairingReceiver);
                    } catch (IllegalArgumentException localException6) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception localException6_1) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    this.connectBroadcastThread.quit();
                    this.connectLock.unlock();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                    this.broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(this.pairingReceiver);
                    } catch (IllegalArgumentException localException7) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception localException7_1) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    this.connectBroadcastThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
                connectReceiverRegistered = true;
            }
            BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime=" + bluetoothParam.XCP_getSleepTime() + ",NeedPair=" + bluetoothParam.XCP_getNeedPair());
            // The RFCOMM method, sleep time and pairing flag are passed on through a newly built
            // BluetoothCommParam rather than the caller's object.
            setTestBluetoothParameter(true, new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair()).bluetoothParamNumber);
            // Cleared before the setup thread is created, so the check after the connect wait
            // reflects only this attempt.
            this.setupSucceeded = false;
            this.setupThread = new SetupConnectionThread(this, device);
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
            // Discovery is cancelled once more right before connecting, even if it was already
            // cancelled above.
            this.adapter.cancelDiscovery();
            BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
            // needPair 0 skips bonding entirely and goes straight to the connect attempt.
            if (this.needPair == 0) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = MODE_DUPLEX;
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                this.bondedLastTime = false;
                try {
                    // createBond is called through ClsUtils with the device's class; false from it
                    // still lets the connect attempt go ahead.
                    if (ClsUtils.createBond(device.getClass(), device)) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
                        // Waits up to 40 s; pairResult is true only if the condition was opened
                        // before the timeout ran out.
                        boolean pairResult = this.pairCondition.block(40000);
                        this.pairCondition.close();
                        this.pairCondition = null;
                        // A completed bond leads straight to the connect attempt.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            this.connectResult = MODE_DUPLEX;
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing + ",block ret=" + pairResult + ",creabBondCount=" + this.bondAttempts);
                            // With pairing false and a timed-out wait, the connect is still tried
                            // with pairState 0. Otherwise, for example pairing=false,
                            // pairResult=true and bondAttempts=3 ends the open with -2, while the
                            // same case with bondAttempts=6 falls through and starts the connect.
                            if (!this.pairing && !pairResult) {
                                this.pairState = (short) 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                this.connectResult = MODE_DUPLEX;
                            } else {
                                // Exit path: the pairing receiver, the disconnect receiver and
                                // both looper threads are released, and connectResult is set to 0,
                                // before returning -2.
                                if (this.pairing || this.bondAttempts < 6) {
                                    this.broadcastThread.quit();
                                    try {
                                        context2.unregisterReceiver(this.pairingReceiver);
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
                                    }
                                    if (this.connectBroadcastThread != null) {
                                        this.connectBroadcastThread.quit();
                                        this.connectBroadcastThread = null;
                                    } else {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
                                    }
                                    try {
                                        context2.unregisterReceiver(connectStateReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                                    }
                                    this.connectResult = 0;
                                    if (this.setupThread != null) {
                                        // The setup thread has not been started on this path; it
                                        // is still cancelled and interrupted before the reference
                                        // is dropped.
                                        this.setupThread.cancel3();
                                        try {
                                            this.setupThread.interrupt();
                                        } catch (Exception interruptException) {
                                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                                        }
                                        this.setupThread = null;
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
                                    this.connectLock.unlock();
                                    return -2;
                                }
                                this.pairState = (short) 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                this.connectResult = MODE_DUPLEX;
                            }
                        }
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
                        this.setupThread.setDaemon(true);
                        this.setupThread.start();
                        this.connectResult = MODE_DUPLEX;
                    }
                } catch (Exception e123) {
                    e123.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                    if (this.setupThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                        this.broadcastThread.quit();
                        try {
                            context2.unregisterReceiver(this.pairingReceiver);
                        } catch (IllegalArgumentException e) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                        } catch (Exception e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
                        }
                        if (this.connectBroadcastThread != null) {
                            this.connectBroadcastThread.quit();
                            this.connectBroadcastThread = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
                        }
                        try {
                            context2.unregisterReceiver(connectStateReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                        } catch (Exception e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                        }
                        this.connectResult = 0;
                        if (this.setupThread != null) {
                            this.setupThread.cancel3();
                            try {
                                this.setupThread.interrupt();
                            } catch (Exception interruptException) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                            }
                            this.setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                        this.connectLock.unlock();
                        return -2;
                    }
                    this.setupThread.setDaemon(true);
                    this.setupThread.start();
                    this.connectResult = MODE_DUPLEX;
                }
            } else {
                // Recorded so later code can tell an existing pairing from one made during this
                // attempt.
                this.bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = MODE_DUPLEX;
            }
            // The clock starts only here, so time spent enabling the adapter or pairing does not
            // count toward the 59 s check at the end.
            startTimeMS = System.currentTimeMillis();
            // Waits up to 60 s for the connect attempt; setupSucceeded is read afterwards to
            // decide the outcome.
            this.connectCondition.block(60000);
            this.connectCondition.close();
            long durationMS = System.currentTimeMillis() - startTimeMS;
            // The pairing receiver and its thread are released on both success and failure; the
            // ACL-disconnect receiver stays registered only on success.
            this.broadcastThread.quit();
            try {
                context2.unregisterReceiver(this.pairingReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
            }
            if (this.setupSucceeded) {
                // Even after a successful setup, a user break recorded during the wait closes
                // everything through closeResourceInner and reports -2.
                if (this.userBreak) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                    closeResourceInner();
                    this.connectLock.unlock();
                    return -2;
                }
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
                // The event and unpacking threads are started only after the link is up, and a 100
                // ms pause follows before the manager is marked connected.
                this.ctrlThread = new EventThread(this, (byte) 0);
                this.ctrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
                this.unpackThread = new UnpackDataThread(this, (byte) 0);
                this.unpackThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // connected2 becomes true only here, which is what makes later calls return 0 at
                // the top of the method.
                this.connected2 = true;
                this.connecting = false;
                this.connectResult = 2;
                this.setupThread = null;
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
                this.connectLock.unlock();
                return 0;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess=" + this.setupSucceeded);
            // Unlike on success, the disconnect receiver and its looper thread are removed and the
            // static registration flag is cleared.
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
            }
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
            // connectFailed is set before the abort thread below is started.
            this.connectFailed = true;
            this.connectResult = 0;
            if (this.setupThread != null) {
                // A ConnectOpenAltThread is started and the method waits up to 10 s on
                // abortCondition before interrupting the setup thread and dropping it.
                new ConnectOpenAltThread(this).start();
                this.abortCondition.block(10000);
                this.abortCondition.close();
                try {
                    this.setupThread.interrupt();
                } catch (Exception interruptException) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                }
                this.setupThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
            this.connectLock.unlock();
            // a wait that used up nearly the whole connect timeout is reported as a timeout
            if (durationMS > 59000) {
                // For example, a wait measured at 59,500 ms returns -3, while one that ended after
                // 20,000 ms returns -2.
                return -3;
            }
            return -2;
        }
        // Reached only when the identifier fails the MAC format check; nothing was registered or
        // started, but the per-attempt fields were already reset and opening is true.
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
        this.connectLock.unlock();
        return -1;
    }
}
