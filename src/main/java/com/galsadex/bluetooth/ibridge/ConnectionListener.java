/*
 * Owns at most one AcceptThread, which accepts incoming Bluetooth connections and hands each
 * socket to the receiver callback. start always cancels any running thread before launching a
 * fresh one, so calling it twice never leaves two threads accepting; stop is harmless when nothing
 * runs.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

/**
 * BT IBridge监听: 接受远程设备发起的连接
 */
final class ConnectionListener {

    interface ConnectionReceiver {
        void onConnectionEstablished(BluetoothSocket socket);
    }

    final BluetoothAdapter adapter;
    final boolean secure;
    final ConnectionReceiver callback;
    private AcceptThread acceptThread;

    ConnectionListener(BluetoothAdapter adapter, boolean secure, ConnectionReceiver callback) {
        this.adapter = adapter;
        this.secure = secure;
        this.callback = callback;
    }

    final void start() {
        stop();
        acceptThread = new AcceptThread(this);
        acceptThread.start();
    }

    final void stop() {
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
    }
}
