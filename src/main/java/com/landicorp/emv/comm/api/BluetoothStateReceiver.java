/*
 * Listens for Bluetooth adapter state broadcasts on behalf of one manager. Each of the four listed
 * transitions is logged, but only the switch to STATE_ON acts on the manager: it marks the adapter
 * enabled and opens enableCondition.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landicorp.liu.comm.api.BluetoothLog;

final class BluetoothStateReceiver extends BroadcastReceiver {
	private BluetoothManager manager;

	BluetoothStateReceiver(BluetoothManager manager) {
		this.manager = manager;
	}

	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A broadcast without EXTRA_STATE yields BluetoothAdapter.ERROR, which matches no
			// case, so nothing is logged or changed.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.ERROR);
			switch (state) {
			case BluetoothAdapter.STATE_OFF:
				BluetoothLog.e("BluetoothCommManager", "STATE_OFF");
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_ON");
				break;
			case BluetoothAdapter.STATE_ON:
				BluetoothLog.e("BluetoothCommManager", "STATE_ON");
				BluetoothManager.setAdapterEnabled(manager, true);
				manager.enableCondition.open();
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				BluetoothLog.e("BluetoothCommManager", "STATE_TURNING_OFF");
				break;
			}
		}
		return;
	}
}
