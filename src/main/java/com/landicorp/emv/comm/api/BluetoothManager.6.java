/*
 * Opens a Bluetooth link to one remote device, given by its MAC address, and starts the threads
 * that carry framed data over it. openDevice first resets all per-connection state, turns the
 * adapter on if needed, and registers receivers for pairing, bond and disconnect broadcasts on
 * their own HandlerThreads. It then bonds the device if needed and starts a SetupConnectionThread.
 * Next it waits up to 60 s on connectCondition and reads setupSucceeded to choose between starting
 * the EventThread and UnpackDataThread or tearing everything down. connectLock is held for the
 * whole call and released before each return, and static fields are shared by every instance.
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
 * Manager for a single Bluetooth connection; most fields are per-attempt state that openDevice
 * resets before it touches the adapter.
 */
public class BluetoothManager extends CommunicationManagerBase
{
  private static String version = "1.5.24.0107";

  private BluetoothAdapter adapter;

  /**
   * Taken at the start of openDevice and unlocked on every return path, so a second open cannot
   * interleave with a running one.
   */
  Lock connectLock = null;
  /**
   * Replaced with a fresh ReentrantLock on each openDevice call.
   */
  Lock stateLock = null;
  /**
   * Set true only after both worker threads have started; while true, openDevice returns 0 at once
   * without reconnecting.
   */
  boolean connected2 = false;
  boolean connecting = false;
  /**
   * Static, so every instance registers and unregisters receivers through the same Context.
   */
  static Context context2;
  boolean setupSucceeded = false;
  ConditionVariable connectCondition = null;
  ConditionVariable pairCondition = null;
  long timeout = 5000L;
  CommunicationCallBack callback = null;

  private HandlerThread broadcastThread = null;

  private Handler broadcastHandler = null;

  HandlerThread connectBroadcastThread = null;

  private Handler connectBroadcastHandler = null;

  /**
   * Static because connectStateReceiver is static; it tells openDevice whether the shared
   * disconnect receiver is already registered.
   */
  static boolean connectReceiverRegistered = false;

  static boolean bondReceiverRegistered = false;

  boolean connectFailed = false;

  boolean bondedLastTime = false;

  boolean cancelled = false;

  boolean opening = false;

  boolean reconnecting = false;
  /**
   * Pairing policy: 0 skips bonding and connects directly; the default -1 goes through the
   * bond-state checks in openDevice.
   */
  short needPair = -1;
  /**
   * Set to 0 when openDevice starts the setup thread without a confirmed bond.
   */
  short pairState = -1;

  SetupConnectionThread setupThread;

  EventThread ctrlThread = null;

  UnpackDataThread unpackThread = null;

  ConditionVariable abortCondition = null;
  int statusCode = 0;
  String deviceAddress = null;

  boolean pairRequested = false;

  int retryCount = 0;
  boolean receiverReady = false;

  static boolean bluetoothStarted = false;

  int communicationMode = -1;

  boolean bondCancelled = false;

  BluetoothDevice connectedDevice = null;
  static BluetoothDevice connectedDevice2 = null;
  /**
   * Compared against 6 after a failed pairing wait to decide between aborting and trying the
   * connection anyway.
   */
  int bondAttempts = 0;

  boolean scanning = false;

  private Timer scanTimeoutTimer = null;

  /**
   * Receive-parser state, reset to STX together with both queues and a fresh CommFrame on each
   * open.
   */
  FrameState frameState = FrameState.STX;
  ArrayList sendQueue = new ArrayList();
  ArrayList receiveQueue = new ArrayList();
  CommFrame currentFrame = null;
  byte frameIndex = 0;

  Object frameLock = new Object();
  boolean userBreak = false;
  boolean pairing = false;
  static short defaultSleepParam = -1;
  static boolean connectWaiting = false;
  /**
   * 1 while the setup thread is running, 0 after a failed attempt, 2 once the link is up.
   */
  int connectResult;
  int bondState = -1;
  boolean adapterEnabled = false;
  ConditionVariable enableCondition = null;
  BluetoothAdapter defaultAdapter = null;

  private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(this);
  /**
   * Static and shared by all instances; registration is tracked through connectReceiverRegistered.
   */
  static BroadcastReceiver connectStateReceiver = new ConnectionStateReceiver();

  private BroadcastReceiver pairingReceiver = new PairingReceiver(this);

  ConditionVariable downloadCondition = null;

  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {
    this.connectLock.lock();
    // Already connected: nothing is reset, so the existing link and its threads stay as they are.
    if (this.connected2) {
      this.connectLock.unlock();
      return 0;
    }

    BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
    BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");

    this.opening = true;

    stopSearchDevices();

    this.deviceAddress = identifiers;
    this.callback = cb;
    this.pairRequested = false;
    this.statusCode = 0;
    this.retryCount = 0;

    // 1 selects duplex mode, matching the log line above.
    this.communicationMode = 1;

    this.bondState = -1;

    this.bondCancelled = false;

    this.pairCondition = new ConditionVariable();

    this.bondAttempts = 0;
    this.userBreak = false;

    // Static flag, so this reset also affects any other instance.
    bondReceiverRegistered = false;

    this.pairing = false;

    this.stateLock = new ReentrantLock();

    bluetoothStarted = false;

    this.connectFailed = false;

    this.cancelled = false;
    this.reconnecting = false;
    this.pairState = -1;

    this.scanning = false;
    if (this.scanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
      this.scanTimeoutTimer.cancel();
      this.scanTimeoutTimer = null;
    }

    // The parser reset runs under frameLock, so a thread that takes the same lock never sees a
    // half-cleared state.
    synchronized (this.frameLock) {
      this.frameState = FrameState.STX;
      this.sendQueue.clear();
      this.receiveQueue.clear();
      this.currentFrame = new CommFrame();
      this.frameIndex = 0;
    }

    // The platform check wants upper-case hex pairs joined by colons, so a lower-case address is
    // rejected with -1 here, after the state reset but before the adapter is used.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.connectLock.unlock();
      return -1;
    }
    this.adapter = this.defaultAdapter;
    // getRemoteDevice only builds a device object for the address; whether the device is in range
    // shows up later in bonding or setup.
    BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
    this.connectedDevice = device;
    // Kept in a static field as well, so it is visible across instances.
    connectedDevice2 = device;

    // enable() works asynchronously, so the state-change receiver is registered first and the
    // method then waits for it rather than trusting the return value.
    if (!this.adapter.isEnabled()) {
      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

      HandlerThread thread = new HandlerThread("BluetoothOPThread");
      thread.start();
      Handler handler = new Handler(thread.getLooper());
      try
      {
        Thread.sleep(200L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      try
      {
        // The receiver runs on the temporary BluetoothOPThread looper, so its callbacks do not
        // need the thread blocked in openDevice.
        context2.registerReceiver(
          this.adapterStateReceiver, 
          new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), 
          null, handler);
      }
      catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
        thread.quit();
        this.connectLock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
        thread.quit();
        this.connectLock.unlock();
        return -2;
      }

      // Each exit from this block unregisters the receiver and quits the temporary thread before
      // releasing connectLock.
      if (!this.adapter.enable()) {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try {
          context2.unregisterReceiver(this.adapterStateReceiver);
        } catch (IllegalArgumentException e) {
          BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
        }
        thread.quit();
        this.connectLock.unlock();
        return -2;
      }
      // Waits at most 10 s for the adapter to report it is on; close() re-arms the condition so
      // the next open blocks again.
      this.enableCondition.block(10000L);
      this.enableCondition.close();

      try
      {
        context2.unregisterReceiver(this.adapterStateReceiver);
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
      }
      thread.quit();
      // adapterEnabled, not the wait's return value, decides; a timed-out wait with the flag still
      // false fails with -2.
      if (!this.adapterEnabled) {
        this.connectLock.unlock();
        return -2;
      }
    }

    // Discovery is a heavy radio operation on Android and slows connection setup, so any running
    // scan is stopped first.
    if (this.adapter.isDiscovering()) {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }
    this.broadcastThread = new HandlerThread("acmejdoebluetoothmangerbroadcastthread");
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

    IntentFilter filter = new IntentFilter();
    filter
      .addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    filter
      .addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

    // Integer.MAX_VALUE priority lets this receiver see the ordered PAIRING_REQUEST broadcast
    // ahead of lower-priority receivers.
    filter.setPriority(2147483647);
    try {
      context2.registerReceiver(this.pairingReceiver, filter, null, 
        this.broadcastHandler);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    } catch (Exception e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    }

    this.receiverReady = false;

    BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + 
      connectReceiverRegistered);

    // The shared disconnect receiver is registered only once across instances; the unregister
    // attempt first clears any stale registration, and IllegalArgumentException just means none
    // existed.
    if (!connectReceiverRegistered) {
      try {
        context2.unregisterReceiver(connectStateReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--19--");
      }

      this.connectBroadcastThread = new HandlerThread("acmebluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());

      // The filter is rebuilt for ACL_DISCONNECTED only; this receiver stays registered after a
      // successful open so link drops can be seen.
      filter = new IntentFilter();
      filter
        .addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

      filter.setPriority(2147483647);
      try {
        context2.registerReceiver(connectStateReceiver, filter, null, 
          this.connectBroadcastHandler);
      } catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
        // Failing here also undoes the pairing receiver and its thread, which were already set up.
        this.broadcastThread.quit();
        try {
          context2.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e2) {
          BluetoothLog.e("BluetoothCommManager", 
            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
        }

        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
        this.broadcastThread.quit();
        try {
          context2.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e2) {
          BluetoothLog.e("BluetoothCommManager", 
            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
        }

        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      connectReceiverRegistered = true;
    }
    // Cleared before the setup thread is built, so a true value left from an earlier attempt
    // cannot count as success.
    this.setupSucceeded = false;
    this.setupThread = new SetupConnectionThread(this, device);

    BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

    this.adapter.cancelDiscovery();

    BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

    // needPair 0 skips pairing entirely and connects straight away.
    if (this.needPair == 0) {
      BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
      // Daemon threads never keep the JVM alive on their own; connectResult 1 marks setup as in
      // progress.
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
      // Not bonded yet: pair first; BOND_BONDED afterwards means pairing succeeded
      this.bondedLastTime = false;
      try
      {
        // createBond is reached through ClsUtils with the device's class; a false result or an
        // exception still goes on to start the setup thread.
        boolean res = ClsUtils.createBond(device.getClass(), 
          device);

        if (res) {
          BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");

          // Waits up to 40 s for a pairing outcome; retBlock is false only when the wait timed
          // out, and the condition is then dropped.
          boolean retBlock = this.pairCondition.block(40000L);
          this.pairCondition.close();
          this.pairCondition = null;

          if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            this.connectResult = 1;
          } else {
            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing + 
              ",block ret=" + retBlock + ",creabBondCount=" + this.bondAttempts);

            // With no pairing in progress and a timed-out wait, a connection is tried anyway with
            // pairState 0.
            if ((!this.pairing) && (!retBlock)) {
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            } else {
              // Otherwise it aborts when pairing is still in progress or fewer than 6 bond
              // attempts were made. For example, pairing false, a signalled wait and bondAttempts
              // 2 returns -2, while bondAttempts 6 falls through and connects.
              if ((this.pairing) || (this.bondAttempts < 6)) {
                // Abort path: both receivers and their threads are released, and the setup thread
                // is cancelled and interrupted before -2 is returned.
                this.broadcastThread.quit();
                try {
                  context2.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e2) {
                  BluetoothLog.e("BluetoothCommManager", 
                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                } catch (Exception e2) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
                }
                if (this.connectBroadcastThread != null) {
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                } else {
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }

                try
                {
                  context2.unregisterReceiver(connectStateReceiver);
                  connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                } catch (Exception e2) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
                }

                this.connectResult = 0;
                if (this.setupThread != null) {
                  this.setupThread.cancel();
                  try {
                    this.setupThread.interrupt();
                  } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
                      e2);
                  }
                  this.setupThread = null;
                }

                try
                {
                  Thread.sleep(100L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.connectLock.unlock();
                return -2;
              }
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            }
          }
        } else {
          BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }
      } catch (Exception e3) {
        e3.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        // If createBond throws, the setup thread is started anyway when it exists; otherwise the
        // same teardown as a pairing failure is done.
        if (this.setupThread != null) {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        } else {
          BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
          this.broadcastThread.quit();
          try {
            context2.unregisterReceiver(this.pairingReceiver);
          } catch (IllegalArgumentException e2) {
            BluetoothLog.e("BluetoothCommManager", 
              "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
          } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
          }
          if (this.connectBroadcastThread != null) {
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
          }

          try
          {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
          } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
          } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
          }

          this.connectResult = 0;
          if (this.setupThread != null) {
            this.setupThread.cancel();
            try {
              this.setupThread.interrupt();
            } catch (Exception e2) {
              BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
                e2);
            }
            this.setupThread = null;
          }

          try
          {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.connectLock.unlock();
          return -2;
        }
      }
    } else {
      // An existing bond skips pairing, and bondedLastTime records that.
      this.bondedLastTime = true;
      BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }

    // The elapsed time is measured so a wait that nearly used its full 60 s can be reported as -3
    // rather than -2.
    long start = System.currentTimeMillis();
    this.connectCondition.block(60000L);
    this.connectCondition.close();
    long end = System.currentTimeMillis();
    long elapseTime = end - start;

    // The pairing receiver is no longer needed once the connect wait ends, whatever the outcome.
    connectWaiting = false;
    this.broadcastThread.quit();
    try
    {
      context2.unregisterReceiver(this.pairingReceiver);
    } catch (IllegalArgumentException e2) {
      BluetoothLog.e("BluetoothCommManager", 
        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
    } catch (Exception e2) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--23--");
    }

    if (this.setupSucceeded)
    {
      // A break request during setup wins over a successful link: resources are closed through
      // closeResourceInner and -2 is returned.
      if (this.userBreak) {
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        closeResourceInner();
        this.connectLock.unlock();
        return -2;
      }
      BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
      this.ctrlThread = new EventThread(this, (byte) 0);
      this.ctrlThread.start();

      BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
      this.unpackThread = new UnpackDataThread(this, (byte) 0);
      this.unpackThread.start();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      // connected2 becomes true only after both worker threads were started and a 100 ms pause, so
      // a concurrent check sees connected only once they are running.
      this.connected2 = true;
      this.connecting = false;
      this.connectResult = 2;
      this.setupThread = null;
      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
      this.connectLock.unlock();
      return 0;
    }
    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
    // Failure path: the disconnect receiver and its thread are released so the next open registers
    // them again.
    if (this.connectBroadcastThread != null) {
      this.connectBroadcastThread.quit();
      this.connectBroadcastThread = null;
    } else {
      BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
    }

    try
    {
      context2.unregisterReceiver(connectStateReceiver);
      connectReceiverRegistered = false;
    } catch (IllegalArgumentException e) {
      BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
    } catch (Exception e2) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--24--");
    }

    this.connectFailed = true;
    this.connectResult = 0;
    if (this.setupThread != null) {
      // ResetAndOpenThread2 is started and given up to 10 s on abortCondition before the setup
      // thread is interrupted and dropped.
      new ResetAndOpenThread2(this).start();
      this.abortCondition.block(10000L);
      this.abortCondition.close();

      try {
        this.setupThread.interrupt();
      } catch (Exception e2) {
        BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
          e2);
      }
      this.setupThread = null;
    }
    try
    {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
    this.connectLock.unlock();
    // A wait that ran past 59000 ms means the 60 s limit was in effect reached, so it returns -3.
    // A failure reported after about 3000 ms returns -2.
    if (elapseTime > 59000L) {
      return -3;
    }
    return -2;
  }
}
