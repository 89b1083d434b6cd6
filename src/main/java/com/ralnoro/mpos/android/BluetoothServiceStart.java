/*
 * Tracks the paypad link's state and switches between a listening thread and a reading thread.
 * start goes back to listening: it stops any reading thread and starts an AcceptThread only when
 * none exists. connected stops the AcceptThread, starts a ConnectedThread on the socket it is
 * given and marks the link connected. The methods are synchronized on the instance, so the thread
 * fields and state change together.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.paypad.DeviceResponse;

import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Server side of the link: AcceptThread waits for the paypad to connect and ConnectedThread then
 * reads from it. States: 0 none, 1 listening, 2 connecting, 3 connected.
 */
public class BluetoothServiceStart {

	static final UUID SECURE_UUID = BluetoothService.SPP_UUID;
	/**
	 * Static, so every instance shares this buffer and the two length bytes.
	 */
	static ByteArrayBuffer receiveBuffer;
	static byte[] lengthBytes = new byte[2];
	public static IPaypadListener iPaypadListener;

	int state = 0;
	BluetoothAdapter adapter;
	BluetoothDevice bluetoothDevice;
	boolean headerReceived = false;
	DeviceResponse deviceResponse = DeviceResponse.getInstance();
	private AcceptThread acceptThread;
	private ConnectedThread connectedThread;

	public synchronized void start(BluetoothAdapter dongleAdapter) {
		adapter = dongleAdapter;
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		state = 1;
		// An existing listener is kept, so calling start twice never runs two AcceptThreads.
		if (acceptThread == null) {
			acceptThread = new AcceptThread(this, true, adapter);
			acceptThread.start();
		}
	}

	synchronized void connected(BluetoothSocket socket, BluetoothDevice device, String socketType) {
		bluetoothDevice = device;
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
		connectedThread = new ConnectedThread(this, socket, socketType);
		connectedThread.start();
		state = 3;
	}

	synchronized void connectionFailed() {
		// Only resets the state; it starts no thread and cancels none.
		state = 0;
	}
}
