/*
 * Opens a Bluetooth connection to one device, given its MAC address and a pairing PIN, for the
 * class this method belongs to. The caller's thread does all the setup and waiting under
 * mConnectLock. It resets the per-attempt state, checks the address, switches the adapter on if
 * needed, and registers receivers on private HandlerThreads. It then starts a
 * SetupConnectionThread, either directly or after bonding, and blocks on condition variables for
 * the results. On success it starts an EventThread and an UnpackDataThread and marks the manager
 * connected. Return codes are 0 (connected or already connected), -1 (bad address), -2 (failure)
 * and -3 (failure after waiting more than 59 s for the connection).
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

public class BluetoothManager extends CommunicationManagerBase{
	private static String strVersion = "1.5.24.0107";
	private BluetoothAdapter mBluetoothAdapter;
	static Context mContext;
	/**
	 * Taken at the start of each open on top of the method's synchronized modifier. Every return
	 * path in openDeviceWithSetpin unlocks it first, and any new early return must do the same.
	 */
	Lock mConnectLock = null;
	/**
	 * Replaced by a fresh ReentrantLock on every open attempt, so it is not shared across
	 * attempts.
	 */
	Lock mStateLock = null;
	boolean mConnected = false;
	boolean mConnecting = false;
	boolean mSetupConnectionSuccess = false;
	ConditionVariable mConditionConnect = null;
	ConditionVariable mConditionBond = null;
	long timeOutConnectTime = 5000;
	CommunicationCallBack mCallBack = null;
	private HandlerThread broadcastThread = null;
	private Handler mHandlerb = null;
	HandlerThread broadcastThreadConnect = null;
	private Handler mHandlerConnectb = null;
	static boolean ConnectStateReceiverRegistered = false;
	static boolean BroadcastReceiverRegistered = false;
	boolean mConnectFail = false;
	boolean mBondedLastTime = false;
	boolean mTimeout = false;
	boolean isBluetoothOpening = false;
	boolean pendingOpen = false;
	/**
	 * A value of 0 skips bonding and connects directly; any other value (default -1) takes the
	 * bond-state path.
	 */
	short needPair = -1;	
	/**
	 * Set to 0 when bonding did not complete but the connection is attempted anyway.
	 */
	short bondSpp = -1;	
	SetupConnectionThread mSetupConnectionThread;
	EventThread ctrlThread = null;
	UnpackDataThread unpackThread = null;
	ConditionVariable abortCondition = null;
	int mRetryCount = 0;
	String pinCode = "0000";
	boolean mSetPin = false;
	String btMacID = null;
	boolean createBondThisTime = false;
	int mResendCount = 0;
	boolean mNoBroadcast = false;
	/**
	 * Static fields such as this one are shared by every instance in the process, not reset per
	 * manager.
	 */
	static boolean aclDisconnected = false;
	int mCommMode = -1;
	boolean mWaitingResponse = false;
	BluetoothDevice mRegDevice = null;
	static BluetoothDevice oneBeginDevice = null;
	int createBondCount = 0;
	boolean mSearching = false;
	private Timer mSearchTimer = null;
	FrameStatus frameStatus = FrameStatus.STX;
	ArrayList sendFrames = new ArrayList<>();
	ArrayList receivedFrames = new ArrayList<>();
	CommFrame sendFrame = null;
	byte sendFrameIndex = 0;
	Object frameLock = new Object();
	boolean mCancelOpen = false;
	boolean pairing = false;
	static boolean connectthreadwaiting = false;
	/**
	 * Progress marker written by the open path: 1 once the setup thread is started, 0 on failure,
	 * 2 after a successful connect.
	 */
	int mConnectResult;
	int mLastResult = -1;
	boolean bluetoothEnaled = false;
	ConditionVariable mConditionOpenBluetooth = null;
	BluetoothAdapter defaultMB = null;
	private final BroadcastReceiver mBluetoothAdapterStateReceiver = new BluetoothAdapterStateReceiver(this);
	/**
	 * Static and tracked by the static ConnectStateReceiverRegistered flag, so only one
	 * registration exists across instances.
	 */
	static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
	private BroadcastReceiver bluetoothPairingRequest = new PairingRequestReceiver(this);
	ConditionVariable mConditionDisconnect = null;

	// Create connection
	@Override
	public synchronized int openDeviceWithSetpin(String ID, String secret,
			CommunicationCallBack callBack) {		
		// An already connected manager returns 0 without touching any state.
		mConnectLock.lock(); // Lock down
		if (mConnected) {
			mConnectLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				"openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + ID);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		isBluetoothOpening = true;

		// Any running device search and its scan timer are stopped, so discovery does not overlap
		// the connect.
		stopSearchDevices();		
		mSetPin = true;
		pinCode = secret;
		btMacID = ID;
		mCallBack = callBack;
		createBondThisTime = false;
		mRetryCount = 0;
		mResendCount = 0;
		mCommMode = 1;
		mLastResult = -1;
		mWaitingResponse = false;
		mConditionBond = new ConditionVariable();
		createBondCount = 0;
		mCancelOpen = false;
		BroadcastReceiverRegistered = false;
		pairing = false;
		mStateLock = new ReentrantLock();
		aclDisconnected = false;
		mConnectFail = false;
		mTimeout = false;
		pendingOpen = false;
		bondSpp = -1;
		mSearching = false;
		if (mSearchTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			mSearchTimer.cancel();
			mSearchTimer = null;
		}
		// Framing state is reset under frameLock, the lock that guards these frame fields, so no
		// other holder sees a half-cleared queue.
		synchronized (frameLock) {
			frameStatus = FrameStatus.STX;
			sendFrames.clear();
			receivedFrames.clear();
			sendFrame = new CommFrame();
			sendFrameIndex = 0;
		}
		// The state above is reset even when the address is rejected here. getRemoteDevice throws
		// IllegalArgumentException for an address that fails this check, so the check must come
		// first.
		if (!BluetoothAdapter.checkBluetoothAddress(ID)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+ID);
			mConnectLock.unlock();
			return -1;
		}
		mBluetoothAdapter = defaultMB;		
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(btMacID);
		mRegDevice = device;
		oneBeginDevice = device;
		// When the adapter is off, the state receiver is registered on its own HandlerThread
		// before enable() is called, so the state-change broadcast cannot be missed.
		if (!mBluetoothAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");
			HandlerThread openThread = new HandlerThread("BluetoothOPThread");
			openThread.start();
			Handler openHandler = new Handler(openThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			try {
				mContext.registerReceiver(mBluetoothAdapterStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						openHandler);

			} catch (IllegalStateException e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-3-");
				openThread.quit();
				mConnectLock.unlock();
				return -2;
			} catch (Exception e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--9--");
				openThread.quit();
				mConnectLock.unlock();
				return -2;
			}
			// If enable() refuses, the receiver and its thread are torn down before returning -2.
			if (!mBluetoothAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					mContext.unregisterReceiver(mBluetoothAdapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--25--");
				}
				openThread.quit();
				mConnectLock.unlock();
				return -2;
			}

			// Waits at most 10 s for the adapter to come on. close() re-arms the condition for the
			// next open. The result is then read from bluetoothEnaled rather than from block()'s
			// return value.
			mConditionOpenBluetooth.block(10000);
			mConditionOpenBluetooth.close();
			try {
				mContext.unregisterReceiver(mBluetoothAdapterStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--26--");
			}
			openThread.quit();

			if (!bluetoothEnaled) {
				mConnectLock.unlock();
				return -2;
			}
		}

		// Cancel scanning
		if (mBluetoothAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			mBluetoothAdapter.cancelDiscovery();
		}
		// Register broadcast to receive passwords during pairing
		broadcastThread = new HandlerThread("acmedevbluetoothmangerbroadcastthread");
		broadcastThread.start();
		mHandlerb = new Handler(broadcastThread.getLooper());
		IntentFilter intentfilter = new IntentFilter();
		intentfilter
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		intentfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentfilter.setPriority(Integer.MAX_VALUE);
		try {
			mContext.registerReceiver(bluetoothPairingRequest,
					intentfilter, null, mHandlerb);
		} catch (IllegalStateException e5) {
			e5.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-3-");
			broadcastThread.quit();
			mConnectLock.unlock();
			return -2;
		} catch (Exception e5) {
			e5.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			mConnectLock.unlock();
			return -2;
		}
		mNoBroadcast = false;						
		BluetoothLog.w("BluetoothCommManager",
				"opendeviceWithsetpin()--ConnectStateReceiverRegistered="
						+ ConnectStateReceiverRegistered);
		// The ACL-disconnect receiver is registered only when the static flag says it is absent.
		// The preceding unregister drops any stale registration, and it throws
		// IllegalArgumentException, which is caught, when nothing was registered.
		if (!ConnectStateReceiverRegistered) {
			// Registered connection status change receiver
			try {
				mContext.unregisterReceiver(connectStateReceiver);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--27--");
			}
			broadcastThreadConnect = new HandlerThread(
					"acmebluetoothmangerbroadcastthreadconnect");
			broadcastThreadConnect.start();
			mHandlerConnectb = new Handler(broadcastThreadConnect.getLooper());
			IntentFilter intentfilterConnect = new IntentFilter();
			intentfilterConnect
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

			intentfilterConnect.setPriority(Integer.MAX_VALUE);
			try {
				mContext.registerReceiver(connectStateReceiver,
						intentfilterConnect, null, mHandlerConnectb);
			} catch (IllegalStateException e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-3-");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mConnectLock.unlock();
				return -2;
			} catch (Exception e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try {
					mContext.unregisterReceiver(bluetoothPairingRequest);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--28--");
				}
				broadcastThreadConnect.quit();
				mConnectLock.unlock();
				return -2;
			}
			ConnectStateReceiverRegistered = true;
		}
		// Cleared before the setup thread exists, so a true left over from an earlier attempt
		// cannot be read as this attempt's result.
		mSetupConnectionSuccess = false;

		// Built here but started only in the branch chosen below. The failure paths cancel and
		// interrupt it, possibly without it ever having started.
		mSetupConnectionThread = new SetupConnectionThread(this, device);// Connect thread, started below

		BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
		mBluetoothAdapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);

		// needPair 0 skips bonding entirely and connects directly.
		if((needPair == 0)){
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			mConnectResult = 1;	
		}else if (device.getBondState() != BluetoothDevice.BOND_NONE) {
			mBondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			mSetupConnectionThread.setDaemon(true);
			mSetupConnectionThread.start();
			mConnectResult = 1;
		} else {
			mBondedLastTime = false;
			try {
				// If createBond returns false, the connect is still attempted without bonding.
				boolean ret = ClsUtils.createBond(device.getClass(), device);
				if (!ret) {
					BluetoothLog.e("BluetoothCommManager",
							"ClsUtils.createBond fail.");

					mSetupConnectionThread.setDaemon(true);
					mSetupConnectionThread.start();
					mConnectResult = 1;
				} else {

					BluetoothLog.w("BluetoothCommManager",
							"opendevice()--wait pair");
					
					// Waits up to 40 s for the bond to settle. blockRet is false only when the
					// wait timed out.
					boolean blockRet = mConditionBond.block(40000);
					
					mConditionBond.close();
					
					// Dropped after the wait; each open creates a fresh one at the top of the
					// method.
					mConditionBond = null;
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						mSetupConnectionThread.setDaemon(true);
						mSetupConnectionThread.start();
						mConnectResult = 1;
					} else {
						BluetoothLog.d("BluetoothCommManager",
								"pairing=" + pairing + ",block ret="
										+ blockRet + ",creabBondCount="
										+ createBondCount);
						// A bond that did not finish still leads to a connect attempt, with
						// bondSpp = 0, in two cases. The first is a timeout with no pairing flag.
						// The second is an early wake with no pairing flag and at least 6 bond
						// attempts. For example, blockRet true, pairing false and createBondCount
						// 6 connects, while createBondCount 3, or pairing true, fails with -2.
						if (!pairing && !blockRet) {
							bondSpp = 0;
							mSetupConnectionThread.setDaemon(true);
							mSetupConnectionThread.start();
							mConnectResult = 1;
						} else {
							if (!pairing && createBondCount >= 6) {
								bondSpp = 0;
								mSetupConnectionThread.setDaemon(true);
								mSetupConnectionThread.start();
								mConnectResult = 1;
							} else {
								
								// Failed pairing: both receivers and their threads are torn down,
								// the unstarted setup thread is cancelled and interrupted, and -2
								// is returned.
								broadcastThread.quit();
								try {
									mContext.unregisterReceiver(bluetoothPairingRequest);
								} catch (IllegalArgumentException e) {
									BluetoothLog
											.e("BluetoothCommManager",
													"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--29--");
								}
								if (broadcastThreadConnect != null) {
									broadcastThreadConnect.quit();
									broadcastThreadConnect = null;
								} else {
									BluetoothLog.w("BluetoothCommManager",
											"broadcastThreadConnect=null");
								}
								try {
									mContext.unregisterReceiver(connectStateReceiver);
									ConnectStateReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager",
											"Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--30--");
								}
								mConnectResult = 0;
								if (mSetupConnectionThread != null) {
									mSetupConnectionThread.cancel3();
									SetupConnectionThread thread_temp = mSetupConnectionThread;
									mSetupConnectionThread = null;
									try {
										thread_temp.interrupt();
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
									}
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
								mConnectLock.unlock();
								return -2;
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				if (mSetupConnectionThread == null) {
					BluetoothLog.e("BluetoothCommManager",
							"mSetupConnectionThread=null--3--");
					broadcastThread.quit();
					try {
						mContext.unregisterReceiver(bluetoothPairingRequest);
					} catch (IllegalArgumentException e2) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--29--");
					}
					if (broadcastThreadConnect != null) {
						broadcastThreadConnect.quit();
						broadcastThreadConnect = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}
					try {
						mContext.unregisterReceiver(connectStateReceiver);
						ConnectStateReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--30--");
					}
					mConnectResult = 0;
					if (mSetupConnectionThread != null) {
						mSetupConnectionThread.cancel3();
						SetupConnectionThread thread_temp2 = mSetupConnectionThread;
						mSetupConnectionThread = null;
						try {
							thread_temp2.interrupt();
						} catch (Exception e3) {
							BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e3);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager",
							"opendevice--mSetupConnectionThread=null,return -2");
					mConnectLock.unlock();
					return -2;
				}

				mSetupConnectionThread.setDaemon(true);
				mSetupConnectionThread.start();
				mConnectResult = 1;
			}
		}
		// Wait for connection
		long lStartTime = System.currentTimeMillis();
		mConditionConnect.block(60000);
		mConditionConnect.close();
		long lEndTime = System.currentTimeMillis();
		long waitCost = lEndTime - lStartTime;
		
		// The pairing receiver is removed on both outcomes. The connect-state receiver stays
		// registered only on success, so ACL disconnects keep arriving while the link is up.
		connectthreadwaiting = false;
		broadcastThread.quit();
		try {
			mContext.unregisterReceiver(bluetoothPairingRequest);
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--31--");
		}
		if (mSetupConnectionSuccess) {
			// The connection may have succeeded, but an open cancelled during the wait releases
			// everything through closeResourceInner and reports -2.
			if (mCancelOpen) {
				BluetoothLog.e("BluetoothCommManager",
						"connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				mConnectLock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// Both worker threads get this manager and a zero byte. They are started before
			// mConnected is set, with a 100 ms pause in between.
			ctrlThread = new EventThread(this, (byte) 0);
			ctrlThread.start(); // Event Thread

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			unpackThread = new UnpackDataThread(this, (byte) 0);
			unpackThread.start(); // Unpack Data Thread

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			// From here on, further calls to this method return 0 at once.
			mConnected = true;
			mConnecting = false;
			mConnectResult = 2;

			mSetupConnectionThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			mConnectLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="
					+ mSetupConnectionSuccess);
			// On failure the ACL-disconnect receiver and its thread are removed, and the static
			// flag is cleared so the next open registers them again.
			if (broadcastThreadConnect != null) {
				broadcastThreadConnect.quit();
				broadcastThreadConnect = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				mContext.unregisterReceiver(connectStateReceiver);
				ConnectStateReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--32--");
			}
			
			mConnectFail = true;
			mConnectResult = 0;
			if (mSetupConnectionThread != null) {
				// A ConnectOpenThread is started. The method then waits up to 10 s on
				// abortCondition before interrupting and dropping the setup thread.
				ConnectOpenThread cot = new ConnectOpenThread(this);
				cot.start();
				abortCondition.block(10000);
				abortCondition.close();
				SetupConnectionThread thread_temp3 = mSetupConnectionThread;
				try {
					thread_temp3.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
				}
				mSetupConnectionThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {// wait for ending up thread
				e1.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			mConnectLock.unlock();
			// The -3 result marks a wait that ran out. For example, a block that returned after
			// 60000 ms gives a waitCost of about 60000, which exceeds 59000 and returns -3. A
			// failure signalled after 8000 ms returns -2.
			if(waitCost > 59000){
				return -3;
			}
			return -2;
		}
	}

}
