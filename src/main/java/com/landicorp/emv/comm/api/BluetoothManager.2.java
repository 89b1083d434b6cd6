/*
 * Drives Bluetooth device discovery on Android: startDiscovery checks its arguments, turns the
 * adapter on if it is off (waiting on a state-change receiver), registers a receiver for
 * device-found and discovery start/finish broadcasts, arms a scan timeout timer and starts the
 * adapter's discovery, returning 0 or a negative code. stopDiscovery cancels an active scan,
 * resets the search state and unregisters that receiver, then posts message 1 to a main-looper
 * handler. Both methods are synchronized on the instance, so the context, listener, device map,
 * timer and receivers they share change one call at a time.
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
import android.os.Looper;
import android.util.Log;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.util.Util;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

public class BluetoothManager extends CommunicationManagerBase {
	boolean opening = false;
	/**
	 * Holds at most one pending scan timeout; startDiscovery cancels any earlier timer before
	 * scheduling a new one, and drops it again if discovery fails to start.
	 */
	private Timer scanTimeoutTimer = null;
	Set bondedDevices = null;
	CommunicationManagerBase.DeviceSearchListener searchListener2 = null;
	Map deviceMap = null;
	boolean adapterEnabled = false;
	/**
	 * Waited on for up to 10 s while the adapter is being enabled, then closed so a later wait
	 * blocks again.
	 */
	ConditionVariable enableCondition = null;
	/**
	 * Context from the latest startDiscovery call, used for registering and unregistering both
	 * receivers.
	 */
	Context appContext = null;
	/**
	 * A value other than NOTSTART makes both methods reset it and unregister the search receiver.
	 */
	ExchangeState openState = ExchangeState.NOTSTART;
	BluetoothAdapter defaultAdapter = null;
	/**
	 * Bound to the main looper, so the message posted by stopDiscovery is handled on the main
	 * thread.
	 */
	private DiscoveryCompleteHandler calibrateHandler = new DiscoveryCompleteHandler(
			this, Looper.getMainLooper());

	final BroadcastReceiver aclConnectReceiver = new DeviceFoundReceiver(this);

	/**
	 * Registered only while startDiscovery waits for the adapter to turn on, and unregistered on
	 * every exit from that wait.
	 */
	private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(
			this);

	/**
	 * Returns 0 once discovery has started, -4 for a null context or listener, -1 with no adapter,
	 * -2 if the adapter could not be enabled, and -3 if a receiver could not be registered or
	 * discovery failed to start.
	 */
	public synchronized int startDiscovery(
			CommunicationManagerBase.DeviceSearchListener dsl, long maxduration,
			Context ctx) {
		int ret = 0;

		Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");

		if ((ctx == null) || (dsl == null)) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");

			return -4;
		}

		// Clears a previous search first, so its receiver is not left registered when the fields
		// below are replaced.
		if (this.openState != ExchangeState.NOTSTART) {
			this.openState = ExchangeState.NOTSTART;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-1-sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--2--");
				}
			}
		}

		// Context, listener and a fresh device map are stored before the adapter check, so they
		// are replaced even when -1 is returned.
		this.appContext = ctx;
		this.searchListener2 = dsl;
		this.deviceMap = new HashMap();
		this.opening = false;

		if (this.defaultAdapter == null) {
			return -1;
		}

		if (!this.defaultAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");

			// State broadcasts are delivered on this separate thread, so they can be handled while
			// the calling thread blocks on enableCondition below.
			HandlerThread handlerThread = new HandlerThread(
					"BluetoothOPThread");
			handlerThread.start();
			Handler handler = new Handler(
					handlerThread.getLooper());

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				this.appContext.registerReceiver(this.adapterStateReceiver,
						new IntentFilter(
								"android.bluetooth.adapter.action.STATE_CHANGED"),
						null, handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery-IllegalStateException--4-1-");
				// The thread is quit on each early return so its looper does not outlive the call.
				handlerThread.quit();
				return -3;
			} catch (Exception e) {
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--1--");
				handlerThread.quit();
				return -3;
			}
			// enable() returning false means the request was refused, so the state receiver is
			// removed and -2 returned without waiting.
			if (!this.defaultAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					this.appContext.unregisterReceiver(this.adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--3--");
				}
				handlerThread.quit();
				return -2;
			}
			// wait up to 10 s for the adapter state change broadcast
			this.enableCondition.block(10000L);
			this.enableCondition.close();
			handlerThread.quit();

			try {
				this.appContext.unregisterReceiver(this.adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--4--");
			}

			// The flag is read after the wait; if the adapter has not reported on within 10 s it
			// is still false and -2 is returned.
			if (!this.adapterEnabled) {
				return -2;
			}
		}

		// Bonded devices are only logged here, not added to the device map.
		this.bondedDevices = this.defaultAdapter.getBondedDevices();
		Iterator iterator = this.bondedDevices.iterator();
		while (iterator.hasNext()) {
			BluetoothDevice bluetoothdevice = (BluetoothDevice) iterator
					.next();
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ bluetoothdevice.getName() + ",address="
					+ bluetoothdevice.getAddress());
		}
		// A scan already in progress is cancelled so the new one starts with the new listener and
		// timeout.
		if (this.defaultAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery()--is discovering, cancelDisCovery");
			this.defaultAdapter.cancelDiscovery();
		}
		// Unregistering first keeps the receiver from being registered twice;
		// IllegalArgumentException when it was not registered is expected and only logged.
		try {
			this.appContext.unregisterReceiver(this.aclConnectReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager",
					"Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--5--");
		}

		// The same receiver is registered once per action, so it receives all three broadcasts.
		try {
			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter("android.bluetooth.device.action.FOUND"));
			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter(
							"android.bluetooth.adapter.action.DISCOVERY_STARTED"));

			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter(
							"android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery-IllegalStateException--4-2-");
			return -3;
		} catch (Exception e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--2--");
			return -3;
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BluetoothLog.w("BluetoothCommManager", "Scanning timeout="
				+ maxduration);

		// Timeouts below 2 s are raised: 500 becomes 2000, while 5000 is kept.
		if (maxduration < 2000L) {
			maxduration = 2000L;
		}

		if (this.scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager",
					"cancel mScanTimeoutTimer--1");
			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
		}
		this.scanTimeoutTimer = new Timer();
		// The timer is armed before discovery starts, so a failed start must cancel it below.
		this.scanTimeoutTimer.schedule(new ScanTimeoutTask(this, (byte) 0), maxduration);

		// On failure the timer and search receiver are both released before returning -3.
		if (!this.defaultAdapter.startDiscovery()) {
			BluetoothLog.e("BluetoothCommManager",
					"mBluetoothAdapter.startDiscovery() failed");
			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-2-sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--6--");
				}
			}
			return -3;
		}
		return ret;
	}

	public synchronized void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState="
				+ this.openState);
		if (this.openState != ExchangeState.NOTSTART) {
			// Discovery is cancelled only if the adapter reports it is still running.
			if ((this.defaultAdapter != null) && (this.defaultAdapter.isDiscovering())) {
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--is discovering, cancelDisCovery");
				this.defaultAdapter.cancelDiscovery();
			}
			this.openState = ExchangeState.NOTSTART;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--7--");
				}
			}
		}

		// Posted on every call, including when no search was active.
		this.calibrateHandler.obtainMessage(1).sendToTarget();
	}
}
