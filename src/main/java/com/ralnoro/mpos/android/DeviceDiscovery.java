package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.ralnoro.mpos.android.contract.IDeviceHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Looks for a POGO dongle among the paired Bluetooth devices and otherwise starts a Bluetooth discovery
 */
public class DeviceDiscovery {

	private static boolean dongleFound = false;
	protected static boolean discoveryComplete = false;
	static Context context;
	private static BluetoothAdapter bluetoothAdapter;
	/** Handler to inform when the discovery process is completed. **/
	static IDeviceHandler deviceHandler;
	/** Map to store information about discovered dongles. **/
	protected static Map dongleMap;
	/** Broadcast Receiver for discovery. **/
	static final BroadcastReceiver discoveryReceiver = new DiscoveryReceiver();

	/**
	 * This is the method which initiates dongle discovery. It registers a BroadcastReceiver with the IntentFilters to listen for bluetooth devices and discovery completion
	 * 
	 * @param con
	 *            The current context
	 * @param handler
	 *            The handler to inform upon discovery completion.
	 */
	public static void startDongleDiscovery(Context con,
			IDeviceHandler handler) {
                // Store a reference to the device handler and the current context
		deviceHandler = handler;
		context = con;
                // Initialise variables for discovery
		discoveryComplete = false;
		dongleFound = false;
		dongleMap = new HashMap();
                // Get and stores a reference to the android bluetooth adapter
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // Waits for bluetooth to be actually enabled
		while (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
                // First check for already paired bluetooth dongles
		Set pairedDevices = bluetoothAdapter.getBondedDevices();
		Iterator iter = pairedDevices.iterator();
                // check if atleast one device exists
		while (pairedDevices.size() > 0 && iter.hasNext()) {
                        // Each paired device is checked for a PoGo dongle
			BluetoothDevice device = (BluetoothDevice) iter.next();
			if (null != device && null != device.getName())  {
                            if(device.getName().startsWith("KT")) {
                                dongleFound = true;
                                dongleMap.put(device, Device.JP);
                            }
                        }
		}
		if (dongleFound) {
                        // Device discovery is indicated complete and the corresponding callback is invoked
			deviceHandler.discoveryComplete();
                        // Release the reference to the BT adapter
			bluetoothAdapter = null;
		}
                // If none of the already paired devices are PoGo devices
		if (!dongleFound) {
                        // Register BR for Bluetooth device and discovery complete
			context.registerReceiver(discoveryReceiver, new IntentFilter(
					BluetoothDevice.ACTION_FOUND));
			context.registerReceiver(
					discoveryReceiver,
					new IntentFilter(
							BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			if (bluetoothAdapter == null) {
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
                        // Start discovery
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
		}
	}

	/**
	 * Currently does nothing.
	 */
	public static void destroy() {
	}
}
