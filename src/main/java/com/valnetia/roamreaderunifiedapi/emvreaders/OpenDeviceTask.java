/*
 * Opens the reader's communication device on a background thread and applies the integer result on
 * the UI thread as the reader's deviceStatus. When a DeviceStatusCallback is given, the status
 * goes only to that callback. Without one, success or failure is posted to the reader's current
 * device-status handler.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.AsyncTask;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class OpenDeviceTask extends AsyncTask{
	
	private LandiReader reader;
	private DeviceStatusCallback listener;
	OpenDeviceTask(LandiReader reader, DeviceStatusCallback listener)
	{
		this.reader = reader;
		this.listener = listener;
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		reader.deviceStatus = OpenDeviceResult.fromCode((Integer)result);
		LogUtils.write(LandiReader.LOG_TAG, "OpenDeviceTask:onPostExecute::deviceStatus::" + reader.deviceStatus.toString());
		if (listener != null)
		{
			listener.onDeviceStatus(reader.deviceStatus);
		}
		else
		{
			// A status outside the listed cases leaves status false and message null.
			boolean status = false;
			String message = null;
			switch(reader.deviceStatus)
			{
				case OPEN_DEVICE_SUCCESS:
					status = true;
					// A successful open counts as an interaction, so the reader's timestamp is
					// refreshed.
					reader.setLastSuccessfulInteractionTimestamp();
					break;
				case OPEN_DEVICE_FAILED:
				case OPEN_DEVICE_FAILED_2:
				case OPEN_DEVICE_FAILED_3:
				case OPEN_DEVICE_SHAKE_FAILED:
				case OPEN_DEVICE_AUDIO_TRACK_FAILED:
				case OPEN_DEVICE_AUDIO_RECORDFAILED:
					status = false;
					message = "Landi OpenDevice Error::" + reader.deviceStatus.toString();
					break;
			}
			reader.postDeviceStatusOnUiThread(reader.currentDeviceStatusHandler, status, message);
		}
	}

	protected final Object doInBackground(Object[] p1)
	{
		return reader.openCommunicationDevice();
	}
}
