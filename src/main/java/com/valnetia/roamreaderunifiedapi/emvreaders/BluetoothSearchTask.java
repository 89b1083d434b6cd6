package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Build;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Bluetooth device discovery among bonded devices
 * 
 * Implemented as AsyncTask
 */
final class BluetoothSearchTask extends AsyncTask {

	/**
	 * Application search listener for notifying bluetooth device discovery
	 * events
	 */
	private SearchListener listener;

	/**
	 * Reference to reader object
	 */
	private LandiReaderBase reader;

    /**
     * On Honeycomb and later, the thread pool keeps this search from queuing behind other
     * AsyncTasks on the serial executor. The empty argument array is ignored by doInBackground.
     */
    protected final void startSearch(){
         // Run on the thread pool where available, otherwise use the default execute
         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
             executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new  Void[0]);
         else
        	 super.execute(new  Void[0]);
     }
	
	/**
	 * This method is called in main thread context
	 * Notifies all discovered bluetooth devices by notifying to application
	 * search listener
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object) 
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(Object result) {
			
			// Runs on the main thread with the list from doInBackground, reporting one device at a
			// time. Completion is signalled only by the library search through discoverComplete.
			List<Device> devices = (List<Device>) result;
			for (Device device : devices) {
				LogUtils.write(LandiReaderBase.TAG, "discoverOneDevice::" + device.toString());
				listener.onDeviceDiscovered(device);
			}
	}

	/**
	 * This method is called in background thread context
	 * Collects all bonded bluetooth devices whose address matches the reader prefix
	 * 
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected final Object doInBackground(Object[] params) {

		List<Device> devices = new ArrayList<Device>();

		// Get the default BluetoothAdapter
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// The null check keeps startsWith from failing on a device without an address. Only
		// addresses that begin with the reader's prefix are kept.
		for (BluetoothDevice dev : btAdapter.getBondedDevices()) {
			
			// Null check before accessing MAC address prefix
			if ((null != dev.getAddress())
					&& dev.getAddress().startsWith(reader.getMacAddressPrefix())) {

				// Collect discovered landi devices

				Device myDeviceInfo = new Device(reader.getType(), CommunicationType.Bluetooth, dev.getName(), dev.getAddress());
				devices.add(myDeviceInfo);
			}
		}
		return devices;
	}

	/**
	 * Constructor of BluetoothSearchTask
	 * @param reader reader whose devices are searched
	 * @param listener listener notified of discovered devices
	 */
	BluetoothSearchTask(LandiReaderBase reader, SearchListener listener) {
		super();
		this.reader = reader;
		this.listener = listener;
	}
}
