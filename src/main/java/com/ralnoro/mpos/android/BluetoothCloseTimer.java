/*
 * Closes the shared static Bluetooth socket when a 30 ms countdown ends and marks the link down.
 * Ticks do nothing.
 */
package com.ralnoro.mpos.android;

import android.os.CountDownTimer;

import java.io.IOException;

final class BluetoothCloseTimer extends CountDownTimer {

	BluetoothCloseTimer(BluetoothService bluetoothService, long millisInFuture,
			long countDownInterval) {
		super(30, 30);
	}

	@Override
	public final void onTick(long millisUntilFinished) {
	}

	@Override
	public final void onFinish() {

		try {
			// A close that throws skips the flag reset, so btState stays as it was.
			if (BluetoothService.bluetoothSocket != null) {

				BluetoothService.bluetoothSocket.close();
				BluetoothService.btState = false;
			}

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

}
