/*
 * Handles Bluetooth discovery broadcasts and sorts found devices by name into two static maps on
 * DongleDiscovery: names starting with "KT" go into bluetoothDeviceMap as JP, and names containing
 * "RP7" become Device entries in dongleMap as RI. When a discovery pass finishes with either map
 * non-empty, it unregisters the receiver and tells the wrapper that discovery is complete. In
 * every finished pass it then cancels any running scan and starts a new one.
 */
package wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receiver for identifying new Device information
 * 
 */
final class BluetoothScanReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //Device found

                    BluetoothDevice device =    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if(device!=null){
                        // Devices without a name are dropped, since both matching rules test the
                        // name.
                        if(device.getName()!=null){
                            System.out.println("Name :" + device.getName());
                            // The "KT" test runs first, so a name that both starts with "KT" and
                            // contains "RP7" is stored only as JP.
                            if(device.getName().startsWith("KT")){

                                System.out.println("start search device");

                                // The map is keyed by BluetoothDevice, which compares by address,
                                // so a device reported again replaces its earlier entry.
                                DongleDiscovery.bluetoothDeviceMap.put(device, Dongle.JP);

                            } else if (device.getName() != null && device.getName().contains("RP7")) {
                                // The RI entry keeps only the device's name and MAC address as
                                // strings.
                                Device dongleDevice = new Device(DeviceType.RP750x, CommunicationType.Bluetooth, device.getName().toString(), device.getAddress().toString());
                                DongleDiscovery.dongleMap.put(dongleDevice, Dongle.RI);
                            }
                        }
                    }
            }               
            //Discovery has finished, give a call back
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // When both maps are empty, the receiver stays registered and the wrapper is
                    // not called.
                    if(!DongleDiscovery.bluetoothDeviceMap.isEmpty() || !DongleDiscovery.dongleMap.isEmpty()) {                           
                            DongleDiscovery.context.unregisterReceiver(DongleDiscovery.discoveryReceiver);
                            DongleDiscovery.dongleWrapper.discoveryComplete();
                    }    
                    if (DongleDiscovery.bluetoothAdapter.isDiscovering()) {
                    	DongleDiscovery.bluetoothAdapter.cancelDiscovery();
                    }

                    DongleDiscovery.bluetoothAdapter.startDiscovery();

                    System.out.println("ACTION _FINI");
            }
    }
}
