/*
 * Opens a Bluetooth link to a remote device given its MAC address, bonding with it first when
 * needed, and reports the outcome as an int code. openDevice resets the per-attempt state and
 * turns the adapter on if it is off. It then registers receivers for pairing/bond-state and
 * ACL-disconnect broadcasts, each on its own HandlerThread, and starts SetupConnectionThread
 * either directly or after a bond attempt. It then blocks on connectCondition for up to 60 s and
 * judges the result from setupSucceeded and userBreak, whose values after the wait are not set in
 * this method. On success it starts EventThread and UnpackDataThread; otherwise it removes the
 * receivers and returns a negative code. Every return statement releases connectLock first.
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

public class BluetoothManager extends CommunicationManagerBase
{
  private static String version = "1.5.24.0107";
  private BluetoothAdapter adapter;
  /**
   * Static context used for every registerReceiver/unregisterReceiver call below, so it is shared
   * by all instances.
   */
  static Context context2;
  Lock connectLock = null;
  Lock stateLock = null;
  boolean connected2 = false;
  boolean connecting = false;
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
   * Static flag tracking whether connectStateReceiver (also static) is registered, so one
   * registration serves every instance.
   */
  static boolean connectReceiverRegistered = false;
  static boolean bondReceiverRegistered = false;
  boolean connectFailed = false;
  boolean bondedLastTime = false;
  boolean cancelled = false;
  boolean opening = false;
  boolean disconnected = false;
  /**
   * Left at -1 by openDevice; a value of 0 makes openDevice skip bonding and start the setup
   * thread at once.
   */
  short needPair = -1;
  short pairState = -1;
  SetupConnectionThread setupThread;
  EventThread ctrlThread = null;
  UnpackDataThread unpackThread = null;
  ConditionVariable abortCondition = null;
  int connectAttempts = 0;
  String deviceAddress = null;
  boolean pairRequested = false;
  int retryCount = 0;
  boolean receiverReady = false;
  static boolean bluetoothStarted = false;
  /**
   * Set by openDevice to 1 for MODE_DUPLEX or 0 for MODE_MASTERSLAVE, matching the two constants
   * below; stays -1 if the mode is rejected.
   */
  int communicationMode = -1;
  public static final int MODE_MASTERSLAVE = 0;
  public static final int MODE_DUPLEX = 1;
  boolean bondCancelled = false;
  BluetoothDevice connectedDevice = null;
  static BluetoothDevice connectedDevice2 = null;
  int bondAttempts = 0;
  boolean scanning = false;
  private Timer mScanTimeoutTimer = null;
  /**
   * Frame-parsing state, queues, current frame and index are reset together under frameLock at the
   * start of each openDevice call.
   */
  FrameState frameState = FrameState.STX;
  ArrayList sendQueue = new ArrayList<>();
  ArrayList receiveQueue = new ArrayList<>();
  CommFrame currentFrame = null;
  byte frameIndex = 0;
  Object frameLock = new Object();
  boolean userBreak = false;
  boolean pairing = false;
  static boolean connectWaiting = false;
  /**
   * openDevice sets this to 1 once the setup thread has been started, 2 after a successful
   * connection and 0 on failure.
   */
  int connectResult;
  int bondState = -1;
  boolean adapterEnabled = false;
  ConditionVariable enableCondition = null;
  BluetoothAdapter defaultAdapter = null;
  private final BroadcastReceiver adapterStateReceiver = new AdapterStateReceiver(this);
  static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
  private BroadcastReceiver pairingReceiver = new PairingReceiver(this);
  ConditionVariable closeCondition = null;

  /**
   * Besides being synchronized, the method takes connectLock, so callers that hold only that lock
   * are also kept out for the whole attempt.
   */
  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode mode)
  {

    // Locking before reading connected2 makes an already-open device return 0 at once, without
    // resetting any state.
    this.connectLock.lock();
    if (this.connected2)
    {
      this.connectLock.unlock();
      return 0;
    }

    int tempResult = 0;


    BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

    // Any other mode value, including null, returns -3 before anything else is reset.
    if (mode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX)
    {
      this.communicationMode = 1;
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
    }
    else if (mode == CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE)
    {
      this.communicationMode = 0;
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
    }
    else
    {
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
      this.connectLock.unlock();
      return -3;
    }

    // Per-attempt flags and counters are cleared here, so values left from an earlier attempt
    // cannot steer the bonding decisions further down.
    this.opening = true;
    stopSearchDevices();
    this.deviceAddress = identifiers;
    this.callback = cb;

    this.pairRequested = false;
    connectAttempts = 0;
    retryCount = 0;
    this.bondState = -1;
    this.bondCancelled = false;
    this.pairCondition = new ConditionVariable();
    this.bondAttempts = 0;
    this.userBreak = false;
    // bondReceiverRegistered and bluetoothStarted are static, so resetting them through this also
    // affects other instances.
    this.bondReceiverRegistered = false;
    this.pairing = false;
    this.stateLock = new ReentrantLock();
    this.bluetoothStarted = false;
    this.connectFailed = false;
    this.cancelled = false;
    this.disconnected = false;
    this.pairState = -1;
    this.scanning = false;
    // A pending scan timeout timer is cancelled so it cannot fire while the connection is being
    // opened.
    if (mScanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--6");
      mScanTimeoutTimer.cancel();
      mScanTimeoutTimer = null;
    }

    // The reset happens under frameLock so any thread using the frame buffers sees a consistent
    // empty state and a fresh CommFrame.
    synchronized (this.frameLock)
    {
      this.frameState = FrameState.STX;
      this.sendQueue.clear();
      this.receiveQueue.clear();
      this.currentFrame = new CommFrame();
      this.frameIndex = 0;
    }
    // An invalid address returns -1, but only after the state above has already been reset.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
    {
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.connectLock.unlock();
      return -1;
    }

    this.adapter = this.defaultAdapter;
    BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
    this.connectedDevice = device;
    // The device is stored both per instance and in the static field.
    this.connectedDevice2 = device;

    HandlerThread handlerThread;

    // If the adapter is off, it is enabled here and the method waits for the result before
    // continuing.
    if(!adapter.isEnabled())
    {

      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

      // A temporary looper thread delivers adapter-state broadcasts, so their handling does not
      // run on this thread, which blocks below.
      handlerThread = new HandlerThread("BluetoothOPThread");
      handlerThread.start();
      Handler tempHandler = new Handler(handlerThread.getLooper());

      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e2)
      {
        e2.printStackTrace();
      }

      try
      {
        // The receiver is registered before enable() is called, so a STATE_CHANGED broadcast sent
        // right after enabling is not missed.
        context2.registerReceiver(adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null,tempHandler);
      }
      catch(IllegalStateException ee)
      {
        ee.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      catch(Exception ke)
      {
        ke.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      // enable() returning false means the request was not accepted; the receiver and thread are
      // removed and -2 is returned.
      if (!this.adapter.enable())// is opening now
      {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try
        {
          context2.unregisterReceiver(this.adapterStateReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
        }
        catch(Exception ke)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
        }
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      // Waits up to 10 s; close() resets the condition so a later block waits again. The decision
      // then rests on adapterEnabled, not on whether the wait was signalled.
      this.enableCondition.block(10000);//open time out,10s
      this.enableCondition.close();
      try
      {
        context2.unregisterReceiver(this.adapterStateReceiver);// if the opening is completed, or time out, unregister the receiver!
      }
      catch (IllegalArgumentException e)
      {
        BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
      }
      catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
      }
      handlerThread.quit();
      if (!this.adapterEnabled)
      {
        this.connectLock.unlock();
        return -2;
      }
    }

    // An ongoing discovery is cancelled before connecting.
    if (this.adapter.isDiscovering())
    {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }

    //try to register pairRequest broadcast
    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    // Pairing-request and bond-state broadcasts are delivered on this dedicated looper thread.
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
    IntentFilter pairingFilter = new IntentFilter();
    pairingFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    pairingFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

    // Maximum priority puts this receiver first among ordered-broadcast receivers for these
    // actions.
    pairingFilter.setPriority(Integer.MAX_VALUE);
    try
    {
      // If registration fails, the handler thread is stopped and -2 is returned.
      context2.registerReceiver(this.pairingReceiver,pairingFilter,null,broadcastHandler);
    }
    catch(IllegalStateException ee)
    {
      ee.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    }
    catch(Exception ke)
    {
      ke.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;

    }
    this.receiverReady = false;

    //	try to register Bluetooth Connect state Broadcast receiver
    BluetoothLog.w("BluetoothCommManager",	"opendevice()--ConnectStateReceiverRegistered="+this.connectReceiverRegistered);

    // Registration is attempted only when the static flag says it is absent; the preceding
    // unregister clears any leftover registration and normally throws IllegalArgumentException
    // when there is none.
    if(!this.connectReceiverRegistered)
    {

      try{
        context2.unregisterReceiver(connectStateReceiver);
        this.connectReceiverRegistered = false;
      }catch(IllegalArgumentException i1e){
        BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--8--");
      }catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
      }


      // ACL_DISCONNECTED broadcasts get their own looper thread, separate from the pairing
      // receiver's.
      this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
      android.content.IntentFilter connectIntent = new android.content.IntentFilter();
      connectIntent.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      connectIntent.setPriority(Integer.MAX_VALUE);

      try
      {
        context2.registerReceiver(connectStateReceiver,connectIntent,null,this.connectBroadcastHandler);
      }
      catch(IllegalStateException ee)
      {
        // On failure, the pairing receiver registered just before is removed too, so no receiver
        // outlives the -2 return.
        ee.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
        this.broadcastThread.quit();
        try
        {
          context2.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
        }catch(Exception ke)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
        }
        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      catch(Exception ke)
      {
        ke.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
        this.broadcastThread.quit();
        try
        {
          context2.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
        }catch(Exception ke1)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
        }
        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      // The flag is set only after registration succeeds; the failure paths below clear it when
      // they unregister.
      this.connectReceiverRegistered = true;
    }

    // setupSucceeded is cleared before the setup thread exists. The thread is constructed but not
    // started; each branch below either starts it or discards it.
    this.setupSucceeded = false;
    this.setupThread = new SetupConnectionThread(this, device);
    BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

    this.adapter.cancelDiscovery();
    BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
    // needPair 0 skips pairing entirely and connects directly.
    if (this.needPair == 0)	{
      BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }
    else if ((device.getBondState() == BluetoothDevice.BOND_NONE))//no paired before
    {
      this.bondedLastTime = false;
      boolean createBondReturnFlag;
      try
      {
        // If createBond reports false, no bonding wait happens and the connection is tried anyway.
        createBondReturnFlag = ClsUtils.createBond(device.getClass(), device);
        if (!createBondReturnFlag)
        {
          BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }
        else
        {
          BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
          // Waits up to 40 s; bondResult is true only if the condition was opened before the
          // timeout.
          boolean bondResult = pairCondition.block(40000);
          pairCondition.close();
          pairCondition = null;
          // Only the device's actual state decides this, not
          // whether the wait was signalled.
          if (device.getBondState() == BluetoothDevice.BOND_BONDED)
          {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            this.connectResult = 1;
          }
          else
          {

            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing+",block ret=" + bondResult + ",creabBondCount=" + this.bondAttempts);
            // Outcomes when not bonded: not pairing and timed out proceeds with pairState 0.
            // Pairing, or fewer than 6 bond attempts, aborts with -2. Otherwise it proceeds.
            // Example: pairing false, bondResult true, bondAttempts 3 aborts; with bondAttempts 6
            // it proceeds.
            if ((!this.pairing) && (!bondResult))
            {
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            }
            else
            {
              if ((this.pairing) || (this.bondAttempts < 6))//wait failed
              {
                // Abort path: both receivers and their threads are removed, and the unstarted
                // setup thread is cancelled and dropped before returning -2.
                this.broadcastThread.quit();
                try
                {
                  context2.unregisterReceiver(this.pairingReceiver);
                }
                catch (IllegalArgumentException e)
                {
                  BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                }catch(Exception ke)
                {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
                }
                if(this.connectBroadcastThread!=null){
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                }else{
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try{
                  context2.unregisterReceiver(connectStateReceiver);
                  this.connectReceiverRegistered = false;
                }catch(IllegalArgumentException i1e2){
                  BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
                }catch(Exception ke)
                {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
                }

                this.connectResult = 0;
                if(this.setupThread!=null){
                  this.setupThread.cancel3();
                  Thread thread_temp = this.setupThread;
                  try{
                    thread_temp.interrupt();
                  }catch(Exception ex)
                  {
                    BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
                  }
                  this.setupThread = null;
                }
                try
                {
                  // A short pause comes before the lock is released and -2 returned.
                  Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.connectLock.unlock();
                return -2;
              }
              else
              {
                this.pairState = 0;
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = 1;
              }
            }
          }
        }
      }
      catch (Exception localException)
      {
        // If createBond throws, the setup thread is still started when it exists; only when it is
        // null is everything torn down and -2 returned.
        localException.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        if(this.setupThread!=null)
        {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }else{
          BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
          this.broadcastThread.quit();
          try
          {
            context2.unregisterReceiver(this.pairingReceiver);
          }
          catch (IllegalArgumentException e)
          {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
          }catch(Exception ke)
          {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
          }

          if(this.connectBroadcastThread!=null){
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          }else{
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
          }
          try{
            context2.unregisterReceiver(connectStateReceiver);
            this.connectReceiverRegistered = false;
          }catch(IllegalArgumentException i1e){
            BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
          }catch(Exception ke)
          {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
          }

          this.connectResult = 0;
          if(this.setupThread!=null){
            this.setupThread.cancel3();
            Thread thread_temp = this.setupThread;
            try{
              thread_temp.interrupt();
            }catch(Exception ex)
            {
              BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
            }
            this.setupThread = null;
          }
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
          BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.connectLock.unlock();
          return -2;
        }

      }
    }
    else
    {
      // A device that is already bonded, or is bonding, skips createBond and goes straight to
      // connection setup.
      this.bondedLastTime = true;
      BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }
    // The wait is timed so the result code can tell a full 60 s timeout from an earlier failure.
    long tempStartTime = System.currentTimeMillis();
    this.connectCondition.block(60000);//wait time to open device is 60s
    this.connectCondition.close();
    long tempEndTime = System.currentTimeMillis();
    long tempDiffTime = tempEndTime-tempStartTime;
    // The pairing receiver is removed after the wait whatever the outcome; the connect-state
    // receiver stays registered on success.
    this.connectWaiting = false;
    this.broadcastThread.quit();
    try
    {
      context2.unregisterReceiver(this.pairingReceiver);
    }
    catch (IllegalArgumentException e3)
    {
      BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
    }catch(Exception ke)
    {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
    }

    if (this.setupSucceeded)
    {
      // Even when setup succeeded, a user break closes the resources through closeResourceInner
      // and returns -2.
      if(this.userBreak){
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
        this.closeResourceInner();
        this.connectLock.unlock();
        return -2;
      }else{
        BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
        // The event and unpack threads start only after setup succeeded, and both get a byte
        // argument of 0.
        this.ctrlThread = new EventThread(this, (byte)0);
        this.ctrlThread.start();
        BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
        this.unpackThread = new UnpackDataThread(this, (byte)0);
        this.unpackThread.start();
        try
        {
          // A 100 ms pause lets the worker threads start before connected2 is set, since later
          // calls see connected2 and return 0 at once.
          Thread.sleep(100);
        }
        catch (InterruptedException e1)
        {
          e1.printStackTrace();
        }
        this.connected2 = true;
        this.connecting = false;
        this.connectResult = 2;
        this.setupThread = null;
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
        this.connectLock.unlock();
        return 0;
      }
    }
    else
    {
      // Failure path: the connect-state receiver and its thread are removed and connectFailed is
      // set.
      BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
      if(this.connectBroadcastThread!=null){
        this.connectBroadcastThread.quit();
        this.connectBroadcastThread = null;
      }else{
        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
      }
      try{
        context2.unregisterReceiver(connectStateReceiver);
        this.connectReceiverRegistered = false;
      }catch(IllegalArgumentException i1e2){
        BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
      }catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
      }


      this.connectFailed = true;
      this.connectResult = 0;
      if(this.setupThread!=null)
      {
        // If a setup thread is still referenced, ReopenThread is started and the method waits up
        // to 10 s on abortCondition, then interrupts and drops the setup thread.
        new ReopenThread(this).start();
        this.abortCondition.block(10000);
        this.abortCondition.close();
        Thread thread_temp = this.setupThread;
        try{
          thread_temp.interrupt();
        }catch(Exception ex)
        {
          BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
        }
        this.setupThread = null;
      }
    }
    try
    {
      Thread.sleep(100);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
    // The 59 s threshold sits 1 s below the 60 s block, so it catches a full timeout. Example: a
    // wait of 60 000 ms gives -3; a failure reported after 12 000 ms gives -2.
    if(tempDiffTime>59000){
      tempResult = -3;
    }else{
      tempResult = -2;
    }
    this.connectLock.unlock();

    return tempResult;
  }
}
