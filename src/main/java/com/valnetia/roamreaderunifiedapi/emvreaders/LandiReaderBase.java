package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceSearchListener;
import com.landicorp.emv.comm.api.DeviceInfo;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Common implementation for Landi readers.
 */
abstract class LandiReaderBase extends ContactlessLandiReader implements DeviceSearchListener {

	static final String TAG = LandiReaderBase.class.getSimpleName();

	/**
	 * Handles Search callbacks from application. Set to NULL when search
	 * cancelled.
	 */
	private SearchListener searchListener;

	/**
	 * Keypad control object
	 */
	protected KeyPadControl mKeyPadControl;
	/**
	 * Display control object
	 */
	protected DisplayControl mDisplayControl;

	protected LandiReaderBase() {
		LogUtils.write(TAG, "Landi API version::"
				+ CommunicationManagerBase.getLibVersion());
	}

	/**
	 * Returns prefix of reader MAC address. Concrete classes will provide
	 * appropriate prefix value.
	 * 
	 * @return Concrete classes will provide appropriate prefix value.
	 */
	protected abstract String getMacAddressPrefix();

	/**
	 * Initializes the Landi communication manager. Over Bluetooth the device
	 * is opened right away; otherwise headset plug state changes are tracked.
	 * 
	 * @return always true
	 */
	@Override
	public boolean initialize(Context context,
			DeviceStatusHandler currentDeviceStatusHandler) {
		// On repeated initialization, the receiver registered against the previous context is
		// removed first, so it is never registered twice.
		if (null != this.context) {
			if(isRegisteredForHeadsetPlugStateUpdates)				
				this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
		}

		// The application context is kept so the receiver and the communication manager do not
		// hold on to a short-lived context.
		this.context = context.getApplicationContext();
		this.currentDeviceStatusHandler = currentDeviceStatusHandler;

		LogUtils.write(TAG, "initialize::communicationChannel::"
				+ commChannel.toString());

		// Get common communication manager instance
		mCommManager = CommunicationManagerBase
				.getInstance(commChannel, this.context);

		// Get display control instance
		mDisplayControl = this.getDisplayControl();
		// Get keypad control instance
		mKeyPadControl = this.getKeypadControl();

		IntentFilter filter = new IntentFilter();

		// Over Bluetooth the device is opened at once. Other channels wait for headset plug
		// broadcasts.
		if (commChannel == DeviceCommunicationChannel.BLUETOOTH) {

			startOpenDeviceTask(null);
		} else {

			// Register Broadcast receiver for tracking Headset plug state
			// change
			filter.addAction(Intent.ACTION_HEADSET_PLUG);

			// Android sends this when audio output is about to leave the headset, for example when
			// the plug is pulled.
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

			this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);
			// Lets initialize and release unregister only what was registered. Android throws
			// IllegalArgumentException when an unregistered receiver is unregistered.
			isRegisteredForHeadsetPlugStateUpdates = true;
		}

		isInitialized = true;

		return true;
	}

	/**
	 * Disconnects reader from communication channel and releases binary stream
	 * 
	 * @return True Device released successfully. False device release failed.
	 */
	@Override
	public boolean release() {

		LogUtils.write(TAG, "release::" + commChannel.toString());
		// Failures while closing or unregistering are only logged. super.release() still runs
		// either way.
		try {
			startCloseDeviceTask(null);


			//Unregistered Broadcast receiver only if audio jack mode selected.
			if (commChannel == DeviceCommunicationChannel.AUDIOJACK)
			{
				//Unregister broadcast receiver for Audiojack mode
				if(isRegisteredForHeadsetPlugStateUpdates)
					context.unregisterReceiver(mHeadsetPlugStateReceiver);
			}

			// Cleared for every channel, so a later initialize does not try to unregister again.
			isRegisteredForHeadsetPlugStateUpdates = false;

			isInitialized = false;

		} catch (Exception e) {
			LogUtils.write(TAG, e);
		}
		return super.release();

	}

	/**
	 * The method will try to search for device in audio jack and blue tooth.
	 */
	@Override
	public void searchDevices(Context context, SearchListener listener) {
		// Only this reference is cleared by cancelSearch. BluetoothSearchTask keeps its own copy
		// of the listener, so bonded-device results from that task still reach it.
		searchListener = listener;
		//BluetoothSearchTask is a async task. So no need to execute it separately.
		new BluetoothSearchTask(this, listener).startSearch();
		// Results from this search arrive through discoverOneDevice and discoverComplete on this
		// object.
		CommunicationManagerBase.searchDevices(this, true, true, 5000L, context);
	}

	/**
	 * Cancels ongoing search. There is not direct support for cancel operation
	 * in SDK. So setting listener to null so that any further callbacks will
	 * not be called by SDK.
	 */
	@Override
	public void cancelSearch() {
		searchListener = null;
	}

	/**
	 * Returns available device list. Collects bonded device info only.
	 */
	@Override
	public List getAvailableDevices() {

		// Get the default BluetoothAdapter
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		// Only bonded devices whose MAC address starts with this reader's prefix are listed.
		List<Device> discoveredDevices = new ArrayList<Device>();
		for (BluetoothDevice dev : btAdapter.getBondedDevices()) {
			if (dev.getAddress() == null
					|| !dev.getAddress().startsWith(getMacAddressPrefix()))
				continue;

			Device device = new Device(getType(), CommunicationType.Bluetooth,
					dev.getName(), dev.getAddress());
			discoveredDevices.add(device);
		}
		return discoveredDevices;
	}

	/**
	 * Returns whether the device was opened successfully.
	 */
	@Override
	public boolean isReady() {

		// Only a successful open counts as ready. Every other status returns false.
		if (deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS)
			return true;

		return false;
	}

	/**
	 * This method will be called after device search completed. Method to
	 * implement DeviceSearchListener's abstract method.
	 */
	@Override
	public void discoverComplete() {
		// Null after cancelSearch, so late callbacks from the library are dropped.
		if (searchListener != null) {
			searchListener.onDiscoveryComplete();
		}
	}

	/**
	 * This method will be called while discovering each device.
	 */
	@Override
	public void discoverOneDevice(DeviceInfo deviceInfo) {
		Device myDeviceInfo = null;
		// Any channel other than the audio jack is reported as Bluetooth.
		if (deviceInfo.getDevChannel() == DeviceCommunicationChannel.AUDIOJACK) {

			myDeviceInfo = new Device(getType(),
					CommunicationType.AudioJack, deviceInfo.getName(),
					deviceInfo.getIdentifier());
		} else {
			myDeviceInfo = new Device(getType(), CommunicationType.Bluetooth,
					deviceInfo.getName(), deviceInfo.getIdentifier());
		}

		LogUtils.write(TAG, "discoverOneDevice::" + myDeviceInfo.toString());
		if (searchListener != null) {
			searchListener.onDeviceDiscovered(myDeviceInfo);

		}
	}

	/**
	 * Loads firmware from specified location Reader must be connected in
	 * Firmware update mode
	 */
	@Override
	public void updateFirmware(String filePath, DeviceResponseHandler handler) {
		// The download runs off the caller's thread. Progress, errors and completion arrive
		// through FirmwareDownloadCallback.
		new FirmwareUpdateThread(this, filePath, handler).start();
	}

	/**
	 * Retrieves reader statistics. Reader must be connected.
	 * Refer {@link DeviceResponseHandler#onResponse} for details
	 */
	@Override
	public void getDeviceStatistics(DeviceResponseHandler handler) {
		LandiCommandHandler myHandler = new LandiCommandHandler(this,
				(DeviceResponseHandler) handler);
		EmvCommandSender session = new EmvCommandSender(
				Command.DeviceStatistics, getDeviceStatisticsCommand(), mTimeout);
		session.startSession(shouldSetupConnection(), this, myHandler);

	}

	/**
	 * Enable firmwaredwonload in Firmware update mode This method will be
	 * called with callback handler. Refer {@link DeviceResponseHandler#onResponse} for details
	 */
	@Override
	public void enableFirmwareUpdateMode(DeviceResponseHandler handler) {
		LandiCommandHandler myHandler = new LandiCommandHandler(this,
				(DeviceResponseHandler) handler);
		EmvCommandSender session = new EmvCommandSender(
				Command.EnableFirmwareUpdateMode, getEnableFirmwareUpdateCommand(),
				mTimeout);
		session.startSession(shouldSetupConnection(), this, myHandler);
	}

}
