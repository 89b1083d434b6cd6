/*
 * Handles two broadcast actions, the adapter's CONNECTION_STATE_CHANGED and the device's
 * ACL_DISCONNECTED. It works only through static fields of BluetoothManager, so it holds no
 * manager instance. When the connection state is STATE_DISCONNECTED, or on an ACL disconnect, it
 * posts a message with arg1 20 and no obj to ctrlHandler if that handler exists. The ACL path also
 * opens aclDisconnectSignal when bluetoothStarted is true and the signal is not null.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

/**
 * Forwards disconnects of the device stored in BluetoothManager.connectedDevice2 to ctrlHandler.
 * Broadcasts for other devices, or arriving when no device is stored, are ignored.
 */
final class ConnectionStateReceiver extends BroadcastReceiver {

    public final void onReceive(Context context, Intent intent) {
    	BluetoothLog.e("BluetoothCommManager", new StringBuilder("receive disconnect state change broadcast:").append(intent.getAction()).toString());
    	// A broadcast without a device extra is dropped before any static state is read.
    	BluetoothDevice btDevice = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
         if(btDevice == null) {
         	BluetoothLog.w("BluetoothCommManager", "device is null");
                return;
         } 
         
          BluetoothLog.e("BluetoothCommManager", new StringBuilder("BluetoothDevice=").append(btDevice).toString());
          BluetoothLog.e("BluetoothCommManager", new StringBuilder("btDeviceCmp=").append(BluetoothManager.connectedDevice2).toString());
          if(BluetoothManager.connectedDevice2 == null) {
          	BluetoothLog.e("BluetoothCommManager", "btDeviceCmp==null,user close, so exit");
                return;
          } 
          if(!BluetoothManager.connectedDevice2.equals(btDevice)) {
              BluetoothLog.e("BluetoothCommManager", "BluetoothDevice is not equal last,exit");
              return;
          } 
          BluetoothLog.w("BluetoothCommManager", "BluetoothDevice equal last,coutinue...");
          if(intent.getAction().equals("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED")) {
          	// With Integer.MIN_VALUE as the default, a missing state extra matches no case and is
          	// only logged.
          	int state1 = intent.getIntExtra("android.bluetooth.adapter.extra.CONNECTION_STATE", Integer.MIN_VALUE);
          	BluetoothLog.w("BluetoothCommManager", new StringBuilder("ACTION_CONNECTION_STATE_CHANGED state =").append(state1).toString());
          	switch(state1) {
          	case BluetoothAdapter.STATE_DISCONNECTED:
          		BluetoothLog.e("BluetoothCommManager", "disconnect state change--STATE_DISCONNECTED");
          		if(BluetoothManager.ctrlHandler != null) {
          			Message msg1 = BluetoothManager.ctrlHandler.obtainMessage();
          			msg1.arg1 = 20;
          			msg1.obj = null;
          			msg1.sendToTarget();
          		}

          		break;
          	case BluetoothAdapter.STATE_CONNECTING:
          		BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTING");
          		break;
          	case BluetoothAdapter.STATE_CONNECTED:
          		BluetoothLog.e("BluetoothCommManager", "STATE_CONNECTED");
          		break;
          	case BluetoothAdapter.STATE_DISCONNECTING:
          		BluetoothLog.e("BluetoothCommManager", "STATE_DISCONNECTING");
          		default:
          	}
            }

          // This is a separate if, not an else branch. An intent carries one action, so at most
          // one of the two blocks runs, and each posts the same message. A disconnect that raises
          // both broadcasts therefore reaches ctrlHandler twice.
          if(intent.getAction().equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
          	BluetoothLog.w("BluetoothCommManager", "receive disconnect state change broadcast:android.bluetooth.device.action.ACL_DISCONNECTED");
          	if(BluetoothManager.ctrlHandler != null) {
          		Message msg = BluetoothManager.ctrlHandler.obtainMessage();
          		msg.arg1 = 20;
          		msg.obj = null;
          		msg.sendToTarget();
          	}

          	// The signal is opened only after the handler message is posted, and only while
          	// bluetoothStarted is set.
          	if(BluetoothManager.bluetoothStarted && BluetoothManager.aclDisconnectSignal != null) {
          		BluetoothLog.w("BluetoothCommManager", "ACTION_ACL_DISCONNECTED--closeDevice,open mCloseDeviceCondition block");
          		BluetoothManager.aclDisconnectSignal.open();
          	}
          }
    }
}
