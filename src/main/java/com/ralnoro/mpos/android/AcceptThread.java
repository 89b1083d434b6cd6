/*
 * Waits once for an incoming RFCOMM connection on a server socket opened in the constructor, then
 * decides under the service's lock what to do with it. The constructor registers the listener with
 * BluetoothServiceStart.SECURE_UUID. When run gets a socket from accept, service.state decides
 * whether it goes to service.connected or is closed. cancel closes the server socket, which makes
 * a blocked accept fail with an IOException so run can finish.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * This thread runs while listening for incoming connections. It behaves
 * like a server-side client. It runs until a connection is accepted
 * (or until cancelled).
 */

final class AcceptThread extends Thread {
    /**
     * Null when listening failed; run and cancel both check for that and then do nothing with it.
     */
    private final BluetoothServerSocket serverSocket;
    private String socketType;
    private BluetoothServiceStart service;
    public AcceptThread(BluetoothServiceStart im,boolean secure,BluetoothAdapter dongleAdapter) {
           super();
        BluetoothServerSocket tmp = null;
        socketType = "Secure";
        try {
        	service = im;
                tmp = dongleAdapter.listenUsingRfcommWithServiceRecord(
                            "BluetoothChatSecure", BluetoothServiceStart.SECURE_UUID);
                System.out.println("Enter secure thread :" + tmp);
        } catch (IOException e) {
            Log.e("BluetoothChatService", "Socket Type: " + socketType +
                    "listen() failed", e);
        }
        // Assigned once after the try so the final field is set on both the success and the
        // failure path.
        serverSocket = tmp;
    }

    public final void run() {
        Log.d("BluetoothChatService", "Socket Type: " + socketType + "BEGIN mAcceptThread" + this);
        setName("AcceptThread" + socketType);

        BluetoothSocket socket = null;

        try {
            // Will blocked until the connection is accepted.
            if (serverSocket != null) {
                // accept is called only once, so the thread ends after one connection or one
                // failure.
                socket = serverSocket.accept();
            }
        } catch (IOException e) {
            Log.e("BluetoothChatService", "Socket Type: " + socketType + "accept() failed", e);
        }

        // If a connection is accepted.
        if (socket != null) {
            // Locking the service stops code that synchronizes on the same object from changing
            // state between the check below and the handoff.
            synchronized (service) {
                switch (service.state) {
                case 1:
                case 2:
                    // Situation normal. Start the connected thread.
                     service.connected(socket,
                        socket.getRemoteDevice(), socketType);
                    break;
                case 0:
                case 3:
                    // Either not ready or already connected. Terminate new socket.
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.e("BluetoothChatService", "Could not close unwanted socket", e);
                    }
                    break;
                }
            }
        }
        Log.i("BluetoothChatService", "END mAcceptThread, socket Type: " + socketType);
    }

    public final void cancel() {
        Log.d("BluetoothChatService", "Socket Type" + socketType + "cancel " + this);
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            Log.e("BluetoothChatService", "Socket Type" + socketType + "close() of server failed", e);
        }
    }
}
