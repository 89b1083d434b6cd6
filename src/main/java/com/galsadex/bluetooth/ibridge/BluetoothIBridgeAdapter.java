/*
 * Links Bluetooth devices over RFCOMM in two ways: a listener accepts incoming sockets, and an
 * outgoing connect runs on its own thread. Both hand the connected socket to one
 * ConnectionManager, which then carries sends, disconnects and delivery to the registered
 * DataReceivers. destroy stops the listener and closes the manager's connections.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * BT IBridge适配器: 连接设备, 发送数据, 把收到的数据交给DataReceiver
 */
public class BluetoothIBridgeAdapter {

    public interface DataReceiver {
        void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len);
    }

    private final BluetoothAdapter adapter;
    private final ConnectionManager connectionManager;
    private final ConnectionListener connectionListener;

    public BluetoothIBridgeAdapter(Context context) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        connectionManager = new ConnectionManager(new IBridgeHandler());
        connectionListener = new ConnectionListener(adapter, true, new ConnectionListener.ConnectionReceiver() {
            @Override
            public void onConnectionEstablished(BluetoothSocket socket) {
                // An accepted socket gets a device object built from its remote end, so incoming
                // links reach the same manager and receivers as outgoing ones.
                connectionManager.manageConnectedSocket(socket,
                        BluetoothIBridgeDevice.createBluetoothIBridgeDevice(socket.getRemoteDevice()));
            }
        });
        // The listener is started only when the adapter is on at construction; nothing in this
        // class starts it later.
        if (isEnabled()) {
            connectionListener.start();
        }
    }

    public void registerDataReceiver(DataReceiver receiver) {
        connectionManager.addDataReceiver(receiver);
    }

    public void unregisterDataReceiver(DataReceiver receiver) {
        connectionManager.removeDataReceiver(receiver);
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts connecting in the background; the device reports isConnected() once the link is up.
     */
    public boolean connectDevice(final BluetoothIBridgeDevice device) {
        // False means no attempt was made: the radio is off, the device is null or it is already
        // connected. True only means a connect thread was started.
        if (!isEnabled() || device == null || device.isConnected()) {
            return false;
        }
        new Thread("ConnectThread") {
            @Override
            public void run() {
                BluetoothSocket socket = null;
                try {
                    // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first.
                    adapter.cancelDiscovery();
                    socket = device.getDevice().createRfcommSocketToServiceRecord(BluetoothIBridgeDevice.SERVICE_UUID);
                    socket.connect();
                    connectionManager.manageConnectedSocket(socket, device);
                } catch (IOException e) {
                    log("connect failed: " + e);
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }.start();
        return true;
    }

    public void disconnectDevice(BluetoothIBridgeDevice device) {
        connectionManager.releaseConnection(device);
    }

    public void send(BluetoothIBridgeDevice device, byte[] data, int len) {
        connectionManager.write(device, data, len);
    }

    public void destroy() {
        connectionListener.stop();
        connectionManager.closeAll();
    }

    static void log(String message) {
        Log.d("BluetoothIBridgeAdapter", message);
    }
}
