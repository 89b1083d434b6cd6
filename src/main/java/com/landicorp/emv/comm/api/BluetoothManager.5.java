/*
 * Opens a link to a Bluetooth device given its MAC address, turning the adapter on first if it is
 * off and pairing first if the device is not bonded, then waits for a background setup thread to
 * report the connection. Broadcast receivers run on their own HandlerThreads, so their callbacks
 * can fire while openDevice is blocked on its ConditionVariables. A SetupConnectionThread makes
 * the connection, and on success an EventThread and an UnpackDataThread are started over freshly
 * cleared send and receive queues. Each of these helpers receives this manager, and many fields
 * are reset on every call. The method holds both the instance monitor and connectLock for its
 * whole run and releases the lock before each return: 0 when connected or already connected, -1
 * for a malformed address, -2 for failure and -3 when the connection wait ran out.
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

public class BluetoothManager extends CommunicationManagerBase {
    private static String version = "1.5.24.0107";
    private BluetoothAdapter adapter;
    static Context context2;
    Lock connectLock = null;
    Lock stateLock = null;
    boolean connected2 = false;		                    // 是否已连接
    boolean connecting = false;
    boolean setupSucceeded = false;			//连接建立成功
    ConditionVariable connectCondition = null;
    ConditionVariable pairCondition = null;
    long timeout = 5000L;
    private HandlerThread broadcastThread = null;
    private Handler broadcastHandler = null;
    HandlerThread connectBroadcastThread = null;
    private Handler connectBroadcastHandler = null;
    /**
     * Static, so every instance shares it; openDevice registers connectStateReceiver only while
     * this is false, and clears it whenever unregistering that receiver succeeds.
     */
    static boolean connectReceiverRegistered = false;			// 连接状态广播注册标志
    static boolean bondReceiverRegistered = false;
    boolean connectFailed = false;
    boolean bondedLastTime = false;
    boolean cancelled = false;
    boolean opening = false;
    boolean reconnecting = false;
    /**
     * Only the value 0 is tested in openDevice: it skips pairing and starts the setup thread at
     * once, while any other value, including the initial -1, goes through the bond-state check.
     */
    short needPair = -1;
    /**
     * Reset to -1 on each open and set to 0 when the pairing wait gives up but a connection is
     * attempted anyway.
     */
    short pairState = -1;
    SetupConnectionThread setupThread;
    EventThread ctrlThread = null;
    UnpackDataThread unpackThread = null;
    ConditionVariable abortCondition = null;
    int retryCount = 0;
    String deviceAddress = null;
    boolean pairRequested = false;
    int communicationMode = 0;
    boolean receiverReady = false;
    static boolean bluetoothStarted = false;
    int bondState = -1;
    boolean bondCancelled = false;
    BluetoothDevice connectedDevice = null;
    static BluetoothDevice connectedDevice2 = null;
    /**
     * Reset to 0 on each open; after the pairing wait, a count of 6 or more with no pairing in
     * progress lets the connection go ahead without a bond.
     */
    int bondAttempts = 0;
    boolean scanning = false;
    private Timer scanTimeoutTimer = null;
    FrameState frameState = FrameState.STX;
    ArrayList sendQueue = new ArrayList<>();
    ArrayList receiveQueue = new ArrayList<>();
    CommFrame currentFrame = null;
    byte frameIndex = 0;
    Object frameLock = new Object();
    boolean userBreak = false;
    boolean pairing = false;
    static boolean connectWaiting = false;
    int connectResult;                  // 0 = 失败, 1 = 连接中, 2 = 已连接
    int statusCode = -1;
    boolean adapterEnabled = false;
    ConditionVariable enableCondition = null;
    BluetoothAdapter defaultAdapter = null;
    private final BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver(this);
    /**
     * Static like its registration flag, so one receiver object serves every instance of the
     * manager.
     */
    static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
    private BroadcastReceiver pairingReceiver = new PairingReceiver(this);
    ConditionVariable closeCondition = null;

    /**
     * Runs the whole open sequence on the calling thread and can block for up to 10 s on adapter
     * enable, 40 s on pairing, 60 s on connection setup and 10 s on abort. Holding connectLock
     * inside this synchronized method keeps a second open from overlapping, and every path
     * releases the lock before it returns or throws.
     */
    @Override
    public synchronized int openDevice(String mac){
        connectLock.lock();
        try {
        // An existing link is reused as is: no state is reset and 0 is returned.
        if(connected2) {
            connectLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        opening = true;
        // 取消搜索
        CommunicationManagerBase.stopSearchDevices();
        // 保存设备信息
        deviceAddress = mac;
        // 清空全局变量
        pairRequested = false;
        // The per-connection flags and counters are reset before the address is checked, so even a
        // rejected address leaves them in their starting state.
        retryCount = 0;
        communicationMode = 0;
        bondState = 0;
        statusCode = -1;
        bondCancelled = false;
        // A new pairCondition is needed on each open because the pairing wait below closes it and
        // sets the field to null after use.
        pairCondition = new ConditionVariable();
        bondAttempts = 0;
        userBreak = false;
        bondReceiverRegistered = false;
        pairing = false;
        // A new stateLock object is created on each open, replacing any lock from a previous
        // session.
        stateLock =  new ReentrantLock();
        bluetoothStarted = false;
        connectFailed = false;
        cancelled = false;
        reconnecting = false;
        pairState = -1;
        scanning = false;
        // A scan timeout timer left from an earlier search is cancelled so it cannot fire while
        // the connection is being made.
        if (scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        // 清空发送和接收队列
        synchronized(frameLock) {
            // The parser state, both queues, the frame being built and the frame index are reset
            // together inside frameLock, so code synchronizing on the same object never sees a
            // half-cleared set.
            frameState = FrameState.STX;
            sendQueue.clear();
            receiveQueue.clear();
            currentFrame = new CommFrame();
            frameIndex = 0;
        }
        // 检测mac地址合法性
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            // A malformed address returns -1 before any receiver or thread is created, so
            // connectLock is the only thing to release.
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+mac);
            connectLock.unlock();
            return -1;
        }

        // The remote device is stored in both the instance field and the static field, so code
        // without a reference to this manager can still reach it.
        adapter = defaultAdapter;
        final BluetoothDevice tmpDevice = adapter.getRemoteDevice(mac);
        connectedDevice = tmpDevice;
        connectedDevice2 = tmpDevice;

        // When the adapter is off, the state receiver is registered before enable() is called so
        // the state change cannot slip by unobserved.
        if (!adapter.isEnabled()) {								    // 蓝牙没打开
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            HandlerThread mHandlerThread;
            final Handler mHandler;
            // This temporary thread only delivers adapterStateReceiver callbacks, and every exit
            // from this block quits it.
            mHandlerThread = new HandlerThread("BluetoothOPThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            try {
                // A short pause after the looper thread starts; an interrupt is only printed and
                // the sequence continues.
                Thread.sleep(200);
            } catch (InterruptedException e11) {
                e11.printStackTrace();
            }

            // 注册接收蓝牙广播
            try {
                IntentFilter filterBluetoothState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                context2.registerReceiver(adapterStateReceiver,
                        filterBluetoothState, null, mHandler);
            }
            catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }

            // 打开蓝牙
            if (!adapter.enable()) {
                // enable() returned false, so no state broadcast will come; the receiver and its
                // thread are released and -2 is returned.
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                // 取消监听
                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
                }
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }

            // Waits at most 10 s for enableCondition to open, then closes it so a later wait
            // blocks again. Success is judged afterwards from adapterEnabled, not from whether the
            // wait timed out.
            enableCondition.block(10000L);                  // 阻塞打开过程
            enableCondition.close();

            // 取消监听
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException ex5) {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception ex5) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
            }
            // 取消mHandlerThread
            mHandlerThread.quit();

            // If adapterEnabled is still false after the wait, the open fails with -2.
            if(!adapterEnabled){
                connectLock.unlock();
                return -2;
            }
        }

        // 取消搜索设备
        if (adapter.isDiscovering()) {
            // A running discovery is cancelled here; cancelDiscovery is called again just before
            // the setup thread starts.
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        // 启动线程去注册接收蓝牙配对广播
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        // Pairing and bond-state broadcasts are delivered on this looper, so their receiver can
        // run while this method is blocked on pairCondition or connectCondition.
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        // 注册接收蓝牙配对广播
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        // Integer.MAX_VALUE priority puts this receiver ahead of lower-priority receivers when the
        // broadcast is delivered in order.
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);// 配对请求
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);// 配对状态
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);								// 提高广播优先级
        try {
            // If this registration fails, only the pairing thread is quit before -2 is returned,
            // because no other receiver is registered at this point.
            context2.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        }
        catch (IllegalStateException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
            // 取消mHandlerThread
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        catch (Exception e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
            // 取消mHandlerThread
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }

        // 注册接收蓝牙连接状态广播
        receiverReady = false;
        BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        // The shared static receiver is set up only when no earlier open left it registered. A
        // successful open keeps it registered, so ACL disconnect broadcasts keep reaching it after
        // this method returns.
        if (!connectReceiverRegistered) {
            // 取消监听
            try {
                // This unregister clears any stale registration first; IllegalArgumentException
                // here only means the receiver was not registered.
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException ex5) {
                BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--7--");
            } catch (Exception ex5) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
            }

            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

            // 注册接收蓝牙连接状态广播
            IntentFilter filterConnectState = new IntentFilter();
            // Only ACL disconnect events are listened for on this thread.
            filterConnectState.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 蓝牙连接断开广播
            filterConnectState.setPriority(Integer.MAX_VALUE);	// 提高广播优先级
            try {
                context2.registerReceiver(connectStateReceiver, filterConnectState, null, connectBroadcastHandler);
            }
            catch (IllegalStateException e1) {
                // If this registration fails, the pairing receiver, its thread and this new thread
                // are all released before -2 is returned.
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
                // 取消mHandlerThread
                broadcastThread.quit();
                // 取消监听
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                // 取消mHandlerThread
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
                // 取消mHandlerThread
                broadcastThread.quit();
                // 取消监听
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                // 取消mHandlerThread
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }

        // setupSucceeded is read after the connection wait; nothing in this method sets it to
        // true, so only the setup thread's side can report success.
        setupSucceeded = false;
        // The setup thread is built once here and started as a daemon by whichever branch goes on
        // to connect; the teardown branches cancel it without ever starting it.
        setupThread = new SetupConnectionThread(this, tmpDevice);

        // 开始设备连接线程
        BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();
        String phoneModle = Build.MODEL;
        BluetoothLog.w("BluetoothCommManager","phone model="+phoneModle);
        // 设备连接
        if (needPair == 0) {
            // needPair == 0 skips pairing entirely and connects straight away.
            BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        } else if (tmpDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // 设备未配对
            bondedLastTime = false;
            // The device is not bonded, so a bond is requested through ClsUtils; a false result
            // still lets the setup thread try to connect.
            try {
                // 请求配对
                boolean ret = ClsUtils.createBond(tmpDevice.getClass(), tmpDevice);
                if (ret == false) {
                    BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                } else {
                    BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                    // Waits up to 40 s for pairCondition, then closes it and drops the reference;
                    // blockResult is false only when the wait timed out.
                    boolean blockResult = pairCondition.block(40000L);				// 等待配对
                    pairCondition.close();
                    pairCondition = null;
                    // A device that ended up bonded connects normally, whatever the wait returned.
                    if(tmpDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        connectResult = 1;
                    } else {
                        BluetoothLog.d("BluetoothCommManager", "pairing="+pairing
                                +",block ret="+blockResult
                                +",creabBondCount="+bondAttempts);
                        // Still not bonded: if no pairing is in progress and the wait timed out,
                        // or bondAttempts has reached 6, pairState becomes 0 and the connection is
                        // tried anyway. For example, pairing=false, blockResult=true and
                        // bondAttempts=2 fail both tests and fall through to the teardown branch.
                        if(pairing == false && blockResult == false){
                            pairState = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        } else if(pairing == false && bondAttempts >= 6){
                            pairState = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        } else {
                            //处理完后就插入解注册pairingreceiver，释放广播线程资源
                            // 取消监听
                            broadcastThread.quit();
                            // Teardown branch: the pairing and connection-state receivers and
                            // their threads are released, the unstarted setup thread is cancelled
                            // and dropped, and after a 100 ms pause -2 is returned.
                            try {
                                context2.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException ex5) {
                                BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception ex5) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                            }

                            // 取消监听
                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                            }
                            try {
                                context2.unregisterReceiver(connectStateReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException ex5) {
                                BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
                            } catch (Exception ex5) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                            }
                            connectResult = 0;
                            // 取消线程
                            if (setupThread != null) {
                                setupThread.cancel3();
                                try {
                                    setupThread.interrupt();
                                } catch (Exception e3) {
                                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
                                }
                                setupThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                            connectLock.unlock();
                            return -2;
                        }
                    }
                }
            } catch (Exception e) {
                // If createBond throws, the setup thread built above is still started; the
                // teardown branch only runs when setupThread is null.
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                // 取消线程
                if (setupThread == null) {
                    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");
                    //处理完后就插入解注册pairingreceiver，释放广播线程资源

                    // 取消监听
                    broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException ex5) {
                        BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                    } catch (Exception ex5) {
                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                    }
                    // 取消监听
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                    }
                    try {
                        context2.unregisterReceiver(connectStateReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException ex5) {
                        BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
                    } catch (Exception ex5) {
                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                    }
                    connectResult = 0;
                    // 取消线程
                    if (setupThread != null) {
                        setupThread.cancel3();
                        try {
                            setupThread.interrupt();
                        } catch (Exception e3) {
                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
                        }
                        setupThread = null;
                    }
                    try { Thread.sleep( 100 );	   } catch ( InterruptedException e1 ) { e1.printStackTrace(); }
                    BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            }
        } else {
            // Any bond state other than BOND_NONE, bonding included, lands here; the flag records
            // that the device was bonded before this open, and the connection starts at once.
            bondedLastTime = true;
            // 连接设备
            BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        }

        /* 等待建立连接 */
        boolean timeoutFlag = false;
        long time1  = System.currentTimeMillis();
        // Waits up to 60 s for connectCondition and measures the elapsed time, so a timeout can be
        // told apart from an early wake-up.
        connectCondition.block(60000L);
        connectCondition.close();
        long time2 = System.currentTimeMillis();
        long runTime = time2 - time1;
        // A wait longer than 59000 ms counts as a timeout: a full 60000 ms block gives runTime of
        // about 60000, timeoutFlag true and a final -3, while a wake-up after 3000 ms without
        // setupSucceeded gives -2.
        if (59000 < runTime){
            timeoutFlag = true;
        }
        // The static waiting flag is cleared as soon as the wait ends, whatever its outcome.
        connectWaiting = false;
        //处理完后就插入解注册pairingreceiver，释放广播线程资源
        // 取消监听
        broadcastThread.quit();
        // Pairing broadcasts are no longer needed once the wait is over, on success and failure
        // alike, so this receiver goes now.
        try {
            context2.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException ex6) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception ex6) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
        }

        if(setupSucceeded) {		//连接建立成功
            // A user break recorded during the wait turns a working link into a failure:
            // closeResourceInner releases it and -2 is returned.
            if(userBreak) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                connectLock.unlock();
                return -2;
            }else {
                BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
                // On success the event and unpack threads are started over the queues cleared
                // earlier, with a 100 ms pause before the manager is marked connected.
                ctrlThread = new EventThread(this, (byte) 0);
                ctrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
                unpackThread = new UnpackDataThread(this, (byte) 0);
                unpackThread.start();

                try { Thread.sleep( 100 );	} catch (InterruptedException e) { e.printStackTrace(); }

                // Within this method connected2 becomes true only here, after both worker threads
                // are started, so the check at the top of the next call returns early only for a
                // fully started link.
                connected2 = true;
                connecting = false;
                setupThread = null;
                connectResult = 2;
                BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
                connectLock.unlock();
                return 0;
            }
        }
        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+setupSucceeded);
        // 取消监听
        if (connectBroadcastThread != null) {
            // On the failure path the connection-state receiver and its thread are released as
            // well, since no link remains to watch for disconnects.
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        try {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
        } catch (IllegalArgumentException ex5) {
            BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
        } catch (Exception ex5) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
        }

        // The failure is recorded in connectFailed and connectResult before any cleanup thread is
        // started.
        connectFailed = true;
        connectResult = 0;
        if (setupThread != null) {
            // If a setup thread is still referenced, a ConnectOpenLateThread is started and this
            // method waits up to 10 s on abortCondition, then interrupts the setup thread and
            // drops it.
            ConnectOpenLateThread connectOpenLateThread = new ConnectOpenLateThread(this);
            connectOpenLateThread.start();
            abortCondition.block(10000L);
            abortCondition.close();

            try {
                setupThread.interrupt();
            } catch (Exception e3) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
            }
            setupThread = null;
        }
        try { Thread.sleep( 100 );	   } catch ( InterruptedException e1 ) { e1.printStackTrace(); }

        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
        connectLock.unlock();

        if(timeoutFlag){
            return -3;
        }else {
            return -2;
        }
        } catch (RuntimeException e) {
            // Every other unlock is followed directly by a return, so the lock is still held here.
            if (broadcastThread != null) {
                broadcastThread.quit();
            }
            // Both receivers are unregistered without first checking whether they were registered;
            // any exception here is only logged, so the caught RuntimeException is the one
            // rethrown.
            try {
                context2.unregisterReceiver(pairingReceiver);
            } catch (Exception ex7) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
            }
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (Exception ex7) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
            }
            connectLock.unlock();
            throw e;
        }
    }
}
