/*
 * Closes the reader connection on a background thread, then reports the disconnect on the UI
 * thread. For an audio-jack channel it also frees audio resources and, when an address was given,
 * reinitializes the reader so it can be opened again.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.AsyncTask;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class CloseDeviceTask extends AsyncTask{
	
	private LandiReader reader;
	private String deviceAddress = null;
	CloseDeviceTask(LandiReader reader, String deviceAddress)
	{
		this.reader = reader;
		this.deviceAddress = deviceAddress;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		LogUtils.write(LandiReader.LOG_TAG, "CloseDeviceTask::onPostExecute::isHeadsetPluggedIn::" + reader.isHeadsetPluggedIn);
		// The address goes out as the status message only while a headset is still plugged in;
		// after an unplug the message is null.
		reader.postDeviceStatusOnUiThread(reader.currentDeviceStatusHandler, false, reader.isHeadsetPluggedIn ? deviceAddress : null);
		if(deviceAddress != null && reader.commChannel == DeviceCommunicationChannel.AUDIOJACK)
			reader.initialize(reader.context, reader.currentDeviceStatusHandler);
	}

	protected final Object doInBackground(Object[] p1)
	{
		reader.closeCommManager();
		if(reader.commChannel == DeviceCommunicationChannel.AUDIOJACK)
			reader.closeAudioResource();
		// The status is set to a failure value so the reader no longer counts as open once the
		// manager is closed.
		reader.deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
		LogUtils.write(LandiReader.LOG_TAG, "CloseDeviceTask::doInBackground::deviceStatus::" + reader.deviceStatus);
		return true;
	}
}
