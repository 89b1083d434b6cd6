/*
 * Tracks headset-jack broadcasts for the reader. An unplug clears the reader's plugged-in flag. A
 * plug sets the flag and, if the reader is already initialized, starts opening the device with no
 * status callback.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public final class HeadsetPlugReceiver extends BroadcastReceiver
{
	private LandiReader reader;
	
	HeadsetPlugReceiver(LandiReader reader)
	{
		this.reader = reader;
	}
	
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(Intent.ACTION_HEADSET_PLUG.equals(action))
		{
			// A missing state extra yields -1 and falls to the ignored default case.
			int state = intent.getIntExtra("state", -1);
			switch (state)
			{
				case 0:
					LogUtils.write(LandiReader.LOG_TAG, "Headset is unplugged");
					reader.isHeadsetPluggedIn = false;
					break;
				case 1:
					LogUtils.write(LandiReader.LOG_TAG, "Headset is plugged");
					reader.isHeadsetPluggedIn = true;
					if(reader.isInitialized)
						reader.startOpenDeviceTask(null);
					break;
				default:
					break;
			}
		}
	}
}
