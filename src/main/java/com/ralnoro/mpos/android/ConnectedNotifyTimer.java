/*
 * Waits one second, then sends the request mapped under key 60 with "1" passed through
 * stringToHexString. It then reports Connected with the current btState. Ticks do nothing.
 */
package com.ralnoro.mpos.android;

import android.os.CountDownTimer;

import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

final class ConnectedNotifyTimer extends CountDownTimer {

	ConnectedNotifyTimer(BluetoothEventReceiver bluetoothEventReceiver,
			long millisInFuture, long countDownInterval) {
		super(1000, 500);
	}

	@Override
	public final void onTick(long millisUntilFinished) {
	}

	@Override
	public final void onFinish() {

		// The send happens before the Connected report is raised.
		BluetoothService.requestSender
		.sendRequestParams(
				(String) ProtocolMapping.MapToKpc
				.get(60),
				DataTypeConverter.stringToHexString("1"));

		BluetoothService.response.processBleconnection(BluetoothService.btState,
				"Connected");
		cancel();//cancel the timer
	}

}
