/*
 * Service started with the paypad's address: onStartCommand looks the device up and starts a
 * thread that connects, then reads packets until the link fails. The connected socket is kept in a
 * static field, so writeBluetoothSocket can send on it from elsewhere once connected. Each packet
 * read is posted to the main looper for DeviceResponse, in arrival order. onCreate registers a
 * receiver for link, pairing and bond events, and onDestroy unregisters it.
 */
package com.ralnoro.mpos.android;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralnoro.mpos.android.contract.IBleConnection;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.paypad.BtProtocolPacket;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.Utilities;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds the RFCOMM link to the paypad whose address comes in the "MAC" extra. Requests are written
 * to the socket; each packet read back (type, two-byte length, command, status, parameters, CRC32)
 * is handed whole to DeviceResponse on the main looper.
 */
public class BluetoothService extends Service {

	/** Serial port profile, the service the paypad offers. */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothService instance = null;
	public static boolean btState = false;
	/**
	 * Static and shared: set by the reader thread and used by writeBluetoothSocket.
	 */
	public static BluetoothSocket bluetoothSocket;
	public static IBleConnection response;
	public static IPaypadListener iPaypadListener;
	public static BtProtocolPacket requestSender = BtProtocolPacket.getInstance();

	BluetoothDevice bluetoothDevice;
	CountDownTimer connectTimer;
	private BroadcastReceiver eventReceiver;

	public static BluetoothService getInstance() {
		if (instance == null) {
			instance = new BluetoothService();
		}
		return instance;
	}

	public void registerCallbackResponse(IBleConnection bleConnection) {
		response = bleConnection;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any instance made earlier by getInstance with the one the system created.
		instance = this;
		eventReceiver = new BluetoothEventReceiver(this);
		// Link, disconnect-request, pairing, pairing-cancel and bond changes go to
		// BluetoothEventReceiver.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction("android.bluetooth.device.action.PAIRING_CANCEL");
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(eventReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra(Utilities.BT_MAC_KEY));
		// Connecting and reading block, so they run off the main thread; each start command begins
		// a new thread and socket.
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectAndRead();
			}
		}, "MposBluetoothService").start();
		// The service is not restarted by the system after being killed.
		return START_NOT_STICKY;
	}

	/**
	 * Connects the client socket, then reads packet after packet until the link closes.
	 */
	private void connectAndRead() {
		try {
			bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until connected; a failure throws and goes straight to the catch, leaving the
			// read loop unrun.
			bluetoothSocket.connect();
			DataInputStream input = new DataInputStream(bluetoothSocket.getInputStream());
			Handler mainHandler = new Handler(Looper.getMainLooper());
			while (true) {
				byte[] header = new byte[3];
				// readFully waits for all three header bytes; end of stream throws EOFException,
				// which ends the loop.
				input.readFully(header);
				// Bytes 1 and 2 hold a big-endian length, and 4 more follow; 00 00 05 gives 9
				// bytes, a 12-byte packet.
				byte[] rest = new byte[((header[1] & 0xFF) << 8 | (header[2] & 0xFF)) + 4];
				input.readFully(rest);
				// A new buffer for each packet, as the posted task reads it after the loop goes
				// on.
				final ByteArrayBuffer packet = new ByteArrayBuffer(header.length + rest.length);
				packet.append(header, 0, header.length);
				packet.append(rest, 0, rest.length);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						DeviceResponse.getInstance().parseResponse(packet);
					}
				});
			}
		} catch (IOException e) {
			// Any IOException, from connect, a read or the socket closing, ends the thread.
			LogUtils.write("MposBluetoothService", "Bt link closed: " + e.getMessage());
		}
	}

	/**
	 * The socket must already be connected by the reader thread; flush pushes the whole packet out
	 * before returning.
	 */
	public static void writeBluetoothSocket(byte[] packet) throws IOException {
		OutputStream output = bluetoothSocket.getOutputStream();
		output.write(packet);
		output.flush();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(eventReceiver);
		// Started after the receiver is unregistered, with 30 and 30 as its arguments.
		new BluetoothCloseTimer(this, 30, 30).start();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; the service is used only through start commands.
		return null;
	}
}
