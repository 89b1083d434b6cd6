/*
 * Opens a Bluetooth serial link to a remote device and runs file downloads over it.
 * openDeviceForReconnect2 resets the framing state and checks the MAC address. If the adapter is
 * off, it turns it on and waits for a state broadcast. It then registers pairing and
 * ACL-disconnect receivers on their own handler threads, starts a SetupConnectionThread and blocks
 * on connectCondition until that thread reports back. On success it starts CtrlThread and
 * UnpackDataThread. The downLoad overloads need an open, idle link, mark a download as running and
 * report each failure by starting a separate notifier thread.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds connection, framing and download state shared by the calling thread, the broadcast
 * receivers and the worker threads started here.
 */
public class BluetoothManager extends CommunicationManagerBase {
	private static String version = "1.5.24.0107";
	private boolean bAbroadVersion = true;
	private BluetoothAdapter adapter;
	/**
	 * Static, so every instance registers and unregisters receivers through one context; it must
	 * be set before a connection is opened.
	 */
	static Context context2;
	
	/**
	 * Taken at the start of openDeviceForReconnect2 and released on every return path of that
	 * method; it is not created here, so it must already be set.
	 */
	Lock connectLock = null;
	/**
	 * Replaced with a new ReentrantLock on every open that gets past the already-connected check.
	 */
	Lock stateLock = null;
	boolean connected2 = false;
	boolean connecting = false;
	boolean ConnectSuccessed = false;
	
    /**
     * The open method waits on it for up to 60 s, then closes it so the next attempt blocks again.
     */
    ConditionVariable connectCondition = null;
    ConditionVariable pairCondition = null;
    
    static ConditionVariable aclDisconnectSignal = new ConditionVariable();
    
    ConditionVariable closeAckSignal = null;
    int retryCount = 0;
    long ackTimeout = 1000L;
    
    /**
     * The standard Serial Port Profile UUID used for RFCOMM serial links.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	HandlerThread broadcastThreadConnect = null;
	private Handler broadcastHandlerConnect = null;
	/**
	 * Static, like connectStateReceiver, so every instance shares one registration flag. The open
	 * method registers that receiver again only while this is false.
	 */
	static boolean ConnectReceiverRegistered = false;
    static boolean BondReceiverRegistered = false;
	boolean connectFailed = false;
	boolean cancelled = false;
    short pairState = -1;
    
    SetupConnectionThread setupThread;
    CtrlThread ctrlThread = null;
    UnpackDataThread unpackThread = null;
    
    ConditionVariable connectRestartSignal = null;
    boolean receiverReady = false;
    
    static boolean bluetoothStarted = false;
    
    boolean bondCancelled = false;
    
    static BluetoothDevice connectedDevice2 = null;
    
    boolean scanning = false;
    
	/**
	 * Reset to STX under frameLock on each open, so a new link starts parsing at the beginning of
	 * a frame.
	 */
	FrameState frameState = FrameState.STX;
	ArrayList sendQueue = new ArrayList();
	ArrayList receiveQueue = new ArrayList();
	CommFrame currentFrame = null;
	byte frameIndex = 0;
	
	Object frameLock = new Object();
	Object recvLock = new Object();
	private boolean idle = true;
	
	boolean userBreak = false;
	boolean pairing = false;
	/**
	 * Set to 1 while a setup is running, 2 after success and 0 after failure.
	 */
	int connectResult;
	int bondState = -1;

	boolean adapterEnabled = false;
	/**
	 * Blocked on for up to 10 s while the adapter is being turned on; closed afterwards so later
	 * waits block again.
	 */
	ConditionVariable enableCondition = null;
	BluetoothAdapter defaultAdapter = null;

	/**
	 * Each receiver is registered only for one phase of the open method and runs on a handler
	 * thread of its own rather than on the blocked caller thread.
	 */
	private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(this);
	static BroadcastReceiver connectStateReceiver = new ConnectionStateReceiver();
	private BroadcastReceiver pairingReceiver = new PairingReceiver(this);
	
	private int downloadMode = 0;
	private List sendBuffer = new ArrayList();
	ConditionVariable downloadCondition = null;
	/**
	 * Zeroed before each download; after the handshake its first two bytes hold the device's
	 * reply.
	 */
	byte downloadBuffer[] = new byte[512];
	/**
	 * The handshake reply is read only when this count is at least 2.
	 */
	int ackCount = 0;
	boolean downloading = false;
	boolean awaitingSend = false;
	DownloadCallback downloadCallback = null;
	DownloadCallback downloadCallback2 = null;
	private boolean downloadAborted = false;
	DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private int downloadBlockCount = 0;
	

	  /**
	   * Returns 0 when already connected or when setup succeeds, -1 for an invalid MAC address, -3
	   * when a failed setup waited more than 59 s, and -2 for any other failure. The method is
	   * synchronized and also holds connectLock, so only one open runs per instance at a time.
	   */
	  private synchronized int openDeviceForReconnect2(String mac)
	  {
	    this.connectLock.lock();
	    int result = 0;
	    // An open link is kept as it is; none of the state below is reset in this case.
	    if (this.connected2)
	    {
	      this.connectLock.unlock();
	      result = 0;
	      return result;
	    }
	    BluetoothLog.w("BluetoothCommManager", "openDeviceForReconnect(String identifiers)");
	    BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
	    // The frame parser state and both queues are cleared together under frameLock, so code
	    // synchronized on that monitor never sees a half-reset parser.
	    synchronized (this.frameLock)
	    {
	      this.frameState = FrameState.STX;
	      this.sendQueue.clear();
	      this.receiveQueue.clear();
	      this.currentFrame = new CommFrame();
	      this.frameIndex = 0;
	    }
	    this.bondState = -1;
	    this.bondCancelled = true;
	    BondReceiverRegistered = false;
	    this.stateLock = new ReentrantLock();
	    
	    bluetoothStarted = false;
	    
	    this.connectFailed = false;
	    this.cancelled = false;
	    
	    this.pairState = -1;
	    this.scanning = false;
	    
	    // Checked before getRemoteDevice, which throws IllegalArgumentException for a malformed
	    // address.
	    if (!BluetoothAdapter.checkBluetoothAddress(mac))
	    {
	      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + mac);
	      this.connectLock.unlock();
	      result = -1;
	      
	      return result;
	    }
	    // defaultAdapter must already be set; the open fails with a NullPointerException if it is
	    // null.
	    this.adapter = this.defaultAdapter;
	    
	    final BluetoothDevice device = this.adapter.getRemoteDevice(mac);
	    // Stored statically before the link is known to work, so it names the last device tried,
	    // not only a connected one.
	    connectedDevice2 = device;
	    if (!this.adapter.isEnabled())
	    {
	      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
	      
	      // The calling thread will block on enableCondition, so the adapter-state broadcast has
	      // to be handled on this separate looper thread.
	      HandlerThread broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
	      broadcastThreadOpen.start();
	      Handler broadcastHandlerOpen = new Handler(broadcastThreadOpen.getLooper());
	      try{
	          Thread.sleep(200L);
	       }catch(InterruptedException e){
	         e.printStackTrace();
	       }
	       
	      try
		  {
	        context2.registerReceiver(this.adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, broadcastHandlerOpen);
		  }catch(IllegalStateException e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-6-");
			  broadcastThreadOpen.quit();
				
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }catch(Exception e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--18--");
			  broadcastThreadOpen.quit();
				
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }
	      
	      // If enable() is refused, the receiver and its thread are torn down at once instead of
	      // waiting 10 s.
	      if (!this.adapter.enable())
	      {
	      	BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
	      	try
			{
	      		context2.unregisterReceiver(this.adapterStateReceiver);
			}catch(IllegalArgumentException exp)
			{
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception exp)
			{
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--49--");
			}
	      	
	      	broadcastThreadOpen.quit();
	      	
	      	result = -2;
	      	this.connectLock.unlock();
	      	return result;
	      }
	      // Wait for the adapter state receiver to report the adapter as on.
	      this.enableCondition.block(10000L);
	      // Closed so a later enable attempt blocks again. The receiver and its thread are removed
	      // whether or not the wait timed out.
	      this.enableCondition.close();
	      try
		  {
			  context2.unregisterReceiver(this.adapterStateReceiver);
		  }catch(IllegalArgumentException exp)
		  {
			  BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
		  }catch(Exception exp)
		  {
			  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--50--");
		  }
	      
	      broadcastThreadOpen.quit();
	      // The open fails with -2 unless adapterEnabled was set to true while the wait was
	      // running.
	      if (!this.adapterEnabled)
	      {
	      	result = -2;
	      	this.connectLock.unlock(); return result;
	      }
	    }
	    // Discovery is cancelled first because an ongoing scan slows down a new connection.
	    if (this.adapter.isDiscovering())
	    {
	      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
	      this.adapter.cancelDiscovery();
	    }
	    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
	    this.broadcastThread.start();
	    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
	    
	    IntentFilter filterForPair = new IntentFilter();
	    filterForPair.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
	    // The highest priority lets this receiver handle the ordered PAIRING_REQUEST broadcast
	    // before lower-priority receivers do.
	    filterForPair.setPriority(2147483647);
	    try
		{
	      context2.registerReceiver(this.pairingReceiver, filterForPair, null, this.broadcastHandler);
		}catch(IllegalStateException e)
		{
		  e.printStackTrace();
		  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-6-");
		  this.broadcastThread.quit();
			
		  this.connectLock.unlock();
		  result = -2;
		  return result;
		}catch(Exception e)
		{
		  e.printStackTrace();
		  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--19--");
		  this.broadcastThread.quit();
			
		  this.connectLock.unlock();
		  result = -2;
		  return result;
		}
	    
	    this.receiverReady=false;
	    
	    BluetoothLog.w("BluetoothCommManager", "opendeviceForReconnect()--ConnectStateReceiverRegistered=" + ConnectReceiverRegistered);

	    // When the flag is false, any stale registration is removed first; if none exists, the
	    // IllegalArgumentException is only logged. A fresh registration then follows on its own
	    // thread. When the flag is true, the existing registration is kept.
	    if (!ConnectReceiverRegistered)
	    {
	      try
		  {
	        context2.unregisterReceiver(connectStateReceiver);
	        ConnectReceiverRegistered = false;
		  }catch(IllegalArgumentException e)
		  {
			  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--10--");
		  }catch(Exception e)
		  {
			  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--51--");
		  }
	      
	      this.broadcastThreadConnect = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
	      this.broadcastThreadConnect.start();
	      this.broadcastHandlerConnect = new Handler(this.broadcastThreadConnect.getLooper());
	      
	      IntentFilter filterForConnect = new IntentFilter();
	      filterForConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
	      filterForConnect.setPriority(2147483647);
	      
	      try
		  {
	        context2.registerReceiver(connectStateReceiver, filterForConnect, null, this.broadcastHandlerConnect);
		  }catch(IllegalStateException e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-6-");
			  this.broadcastThread.quit();
				
			  try
				{
				  context2.unregisterReceiver(pairingReceiver);
				} catch(IllegalArgumentException exp)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch(Exception e2)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
				}
			  
			  this.broadcastThreadConnect.quit();
			    
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }catch(Exception e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
			  this.broadcastThread.quit();
				
				try
				{
				  context2.unregisterReceiver(pairingReceiver);
				} catch(IllegalArgumentException exp)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch(Exception e2)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
				}
			  
			  this.broadcastThreadConnect.quit();
			    
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }
	      
	      // Set only after registration succeeds, so a failed attempt leaves the flag false and
	      // the next open tries again.
	      ConnectReceiverRegistered = true;
	      
	    }
	    // Cleared so that only the result of this attempt's setup thread counts.
	    this.ConnectSuccessed = false;
	    
	    // A daemon thread, so a stuck setup does not keep the process alive.
	    this.setupThread = new SetupConnectionThread(this, device);
	    this.setupThread.setDaemon(true);
	    this.setupThread.start();
	    
	    this.connectResult = 1;
	    
	    long t1 = System.currentTimeMillis();
	    // The elapsed time t is kept so a timeout can be told apart from an early failure.
	    this.connectCondition.block(60000L);
	    this.connectCondition.close();
	    long t2 = System.currentTimeMillis();
	    long t = t2 - t1;
	    
	    // The pairing receiver is needed only during setup, so it is removed on both the success
	    // and the failure path.
	    this.broadcastThread.quit();
	    
		try
		{
		  context2.unregisterReceiver(pairingReceiver);
		} catch(IllegalArgumentException exp)
		{
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		}catch(Exception e2)
		{
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--53--");
		}
	    
	    if (this.ConnectSuccessed)
	    {
	      BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
	      // Both worker threads are started before connected2 becomes true; the 100 ms sleep gives
	      // them time to start running before the caller uses the link.
	      this.ctrlThread = new CtrlThread(this, (byte) 0);
	      this.ctrlThread.start();
	      BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
	      this.unpackThread = new UnpackDataThread(this, (byte) 0);
	      this.unpackThread.start();
	      try
	      {
	      	Thread.sleep(100L);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
	      
	      this.connected2 = true;
	      this.connecting = false;
	      this.setupThread = null;
	      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
	      this.connectResult = 2;
	      this.connectLock.unlock();
	      result = 0;
	      
	      return result;
	    }
	    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.ConnectSuccessed);
	    // On failure the disconnect receiver and its thread are removed and the flag is cleared,
	    // so the next open registers them again.
	    if (this.broadcastThreadConnect != null)
	    {
	      this.broadcastThreadConnect.quit();
	      this.broadcastThreadConnect = null;
	    }
	    else
	    {
	      BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
	    }
	   
  	    try
		{
          context2.unregisterReceiver(connectStateReceiver);
          ConnectReceiverRegistered = false;
		}catch(IllegalArgumentException e)
		{
		  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
		}catch(Exception e)
		{
		  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--54--");
		}
  	  
	    this.connectFailed = true;
	    this.connectResult = 0;
	    // If the setup thread is still referenced, a RestartThread is started and the method waits
	    // up to 10 s on connectRestartSignal before interrupting the setup thread.
	    if (this.setupThread != null)
	    {
	  	  RestartThread restartConnect = new RestartThread(this);
	  	  restartConnect.start();
	  	  this.connectRestartSignal.block(10000L);
	  	  this.connectRestartSignal.close();
	  	  
	  	  SetupConnectionThread thread_temp=this.setupThread;
	  	  try
	  	  { 
	  		  thread_temp.interrupt();
	  	  }catch(Exception exp)
	  	  {
	  		  BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + exp);
	  	  }
	  	  
	      this.setupThread = null;
	    }
	    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
	    this.connectLock.unlock();
	    // A wait close to the full 60 s timeout is reported as a pairing timeout.
	    if (t > 59000L)
	    {
	      result = -3;
	      return result;
	    }
	    result = -2;
	    return result;
	  }

	  @Override
	public void downLoad(String filePath, DownloadCallback dlCB)
	  {
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad(path, dlCB) begin");
	    // Set before any check, so it is updated even when the call is then rejected.
	    this.downloadCallback2 = dlCB;
	    this.downloadAborted = false;
	    if (!this.connected2)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new AltDownloadErrorNotifier6(this).start();
	      return;
	    }
	    // A second call during a download leaves the running download's state untouched and only
	    // starts a notifier.
	    if (this.downloading)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is downloading state,you cann't download again");
	      new AltDownloadErrorNotifier7(this).start();
	      return;
	    }
	    // A new ConditionVariable for each download, so a signal left over from an earlier run
	    // cannot end this wait early.
	    this.downloadCondition = new ConditionVariable();
	    this.downloadCallback = dlCB;
	    this.downloading = true;
	    this.downloadState = DownloadState.DOWNLOAD_START;
	    this.idle = false;
	    this.awaitingSend = false;
	    this.ackCount = 0;
	    for (int i = 0; i < this.downloadBuffer.length; i++) {
	      this.downloadBuffer[i] = 0;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
	    // When bAbroadVersion is false the handshake is skipped and the old protocol is used
	    // directly.
	    if (!this.bAbroadVersion)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "bAbroadVersion=false,old protocal");
	      downloadFromPath(filePath, dlCB);
	      return;
	    }
	    // Send 0x80 to the device; its answer decides between the new and the old protocol.
	    this.sendBuffer.clear();
	    
	    this.sendBuffer.add(Byte.valueOf((byte)0x80));
	    
	    // idle is set back to true and the buffer is zeroed just before the probe, so the reply
	    // lands in a clean buffer.
	    this.awaitingSend = false;
	    this.idle = true;
	    this.ackCount = 0;
	    for (int i = 0; i < this.downloadBuffer.length; i++) {
	      this.downloadBuffer[i] = 0;
	    }
	    // Sends the probe with a 2000 ms timeout; a negative result counts as a send failure.
	    int result = exchangeDataInternal(this.sendBuffer, 2000L);
	    if (result < 0)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new DownloadErrorNotifier3a(this).start();
	      return;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
	    // Waits up to 10 s for the receiving side to set downloadState and fill downloadBuffer;
	    // after a timeout the state is whatever it was before.
	    this.downloadCondition.block(10000L);
	    this.downloadCondition.close();
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + this.downloadState);
	    if (this.downloadState == DownloadState.DOWNLOAD_RECEIVE) {
	      // Both reply bytes must have arrived before downloadBuffer[0] and [1] are read.
	      if (this.ackCount >= 2)
	      {
	        byte tmprcv1 = this.downloadBuffer[0];
	        byte tmprcv2 = this.downloadBuffer[1];
	        // The first byte is masked because Java bytes are signed: 0x80 stored as a byte is
	        // -128, and -128 & 0xFF gives 128, which equals 0x80.
	        if (((tmprcv1 & 0xFF) != 0x80) && (tmprcv2 != 0x1))
	        {
	          BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
	          this.sendBuffer.clear();
	          this.downloading = false;
	          this.awaitingSend = false;
	          this.ackCount = 0;
	          this.idle = true;
	          this.downloadState = DownloadState.DOWNLOAD_END;
	          new DownloadErrorNotifier3e(this).start();
	          return;
	        }
	        downloadFile(filePath, dlCB);
	      }
	      else
	      {
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvLen==0");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3d(this).start();
	      }
	    }
	    else {
	      // The state ordinal is mapped through getDownloadStateIndexes(). Index 5 falls back to
	      // the old protocol, and index 6 or any other index ends the download with an error.
	      switch (getDownloadStateIndexes()[this.downloadState.ordinal()])
	      {
	      case 5: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "old protocal");
	        downloadFromPath(filePath, dlCB);
	        break;
	      case 6: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3b(this).start();
	        break;
	      default: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3c(this).start();
	      }
	      return;
	    }
	  }

	  public void downLoad(String filePath, DownloadCallback dlCB, String Hardcfg)
	  {
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad(path, dlCB, hardcfg) begin");
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath + ",hardcfg=" + Hardcfg);
	    this.downloadCallback2 = dlCB;
	    this.downloadAborted = false;
	    
	    if (!this.connected2)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new AltDownloadErrorNotifier6b(this).start();
	      return;
	    }
	    if (this.downloading)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is downloading state,you cann't download again");
	      new AltDownloadErrorNotifier7b(this).start();
	      return;
	    }
	    this.downloadCondition = new ConditionVariable();
	    this.downloadCallback = dlCB;
	    this.downloading = true;
	    if (!this.bAbroadVersion)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "bAbroadVersion=false,old protocal");
	      
	      String path = filePath;
	      String hardcfg = Hardcfg;
	      DownloadCallback dlCB2 = dlCB;

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "filePath=" + path + ",hardcfg=" + hardcfg);

			downloadMode = 0;
			this.downloadCallback2 = dlCB2;
			this.downloadCallback = dlCB2;

			// The suffix test is case-sensitive for these two spellings only: "file.NLP" and
			// "file.nlp" set downloadMode to 1, but "file.Nlp" leaves it at 0.
			if (path.endsWith("NLP") || path.endsWith("nlp"))
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
				downloadMode = 1;
			}

			// The byte array holds either the file contents or a single error-code byte.
			byte[] fileData = readFileBytes(path);
			int dataLen = fileData.length;
			
			// A one-byte result is an error code instead of file data.
			if(dataLen == 1)
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
				// Code 1 starts the -4 notifier and code 2 the -5 notifier; any other one-byte
				// result returns with no notifier.
				switch(fileData[0])
				{
				case 1:
					new DownloadErrorMinus4AltThread(this).start();
					return;
				case 2:
					new DownloadErrorMinus5AltThread(this).start();
					break;
				default:
					break;
				}
				return;
			}
			// Because the one-byte case is handled above, this rejects files of 0 bytes and of 2
			// to 15 bytes.
			if(dataLen<16)
			{
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
				new DownloadErrorMinus1LateThread(this).start();
				return;
			}
			
			byte[] DataToDownload;
			// The file data is combined with hardcfg; a result of exactly the single byte 1 means
			// no matching entry was found.
			DataToDownload = buildPackedFile(fileData,hardcfg);
			
			if(DataToDownload.length == 1 && DataToDownload[0] == 1)
			{
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
				//cannot find match file
				new DownloadErrorMinus18Thread(this).start();
				return;
			}
			
			// The prepared data is handed to download() with the same callback that was stored in
			// both callback fields above.
			download(DataToDownload, dlCB2);
			return;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "no support");
	    // Reached when bAbroadVersion is true; downloading is cleared so that a later call is not
	    // rejected as already running.
	    this.downloading = false;
	    new DownloadErrorMinus1LateThread(this).start();
	  }
}
