/*
 * Collects devices found during Bluetooth discovery into DeviceDiscovery.dongleMap. When discovery
 * finishes, it marks discovery complete, unregisters itself and calls the device handler.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for Discovery.  Receives both "found" messages and "discovery complete" messages.
 */
final class DiscoveryReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive( final Context context, final Intent intent ) {
		String action = intent.getAction();
		if ( BluetoothDevice.ACTION_FOUND.equals( action ) ) {
			// Found a device, add it to our map.
			BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
			// Only devices whose name is non-null and contains "KT" are kept, each mapped to
			// Device.JP.
			if ( device.getName() != null && device.getName().contains( "KT" ) ) {
				DeviceDiscovery.dongleMap.put( device, Device.JP );
			}

		} else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) ) {
			// Inform listener
			if ( !DeviceDiscovery.dongleMap.isEmpty() ) {
				System.out.println( "dongleMap" );
			}

			DeviceDiscovery.discoveryComplete = true;
			// Unregistering here means a later discovery needs the receiver registered again.
			DeviceDiscovery.context.unregisterReceiver( DeviceDiscovery.discoveryReceiver );
			DeviceDiscovery.deviceHandler.discoveryComplete();
		}
	}
}
