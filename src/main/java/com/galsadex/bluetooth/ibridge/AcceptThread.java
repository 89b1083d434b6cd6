/*
 * Opens an RFCOMM server socket under the "IVT-IBridge" service record and passes each accepted
 * BluetoothSocket to the owning listener's callback. The constructor uses a secure socket when
 * listener.secure is set or the platform is below GINGERBREAD_MR1. Otherwise it tries an insecure
 * socket obtained through reflection, and falls back to a secure one if that yields null. run()
 * then loops on the blocking accept() until it throws. cancel() closes the server socket from
 * another thread, which makes the pending accept() fail and so ends the loop.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * BT IBridge监听线程
 * <p/>
 * This thread runs while listening for incoming connections. It behaves
 * like a server-side client. It keeps accepting connections until the
 * server socket fails or is closed.
 */
final class AcceptThread extends Thread {
    // The local server socket
    private final BluetoothServerSocket serverSocket;

    private volatile boolean running = true;

    private ConnectionListener listener;

    public AcceptThread(ConnectionListener listener) {
        this.listener = listener;
        BluetoothServerSocket tmp = null;

        // Create a new listening server socket
        try {
            // Below API 10 the insecure variant is never attempted, whatever listener.secure says.
            if (listener.secure || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                tmp = listener.adapter.listenUsingRfcommWithServiceRecord("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID);
                BluetoothIBridgeAdapter.log("SecureRfcomm+++++++" + tmp);
            } else {
                tmp = listenUsingInsecureRfcomm("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID);
                BluetoothIBridgeAdapter.log("InsecureRfcomm+++++++" + tmp);
                // The reflective helper returns null when the method is missing or the call fails,
                // so a secure socket is tried instead of leaving the thread with no socket.
                if (tmp == null) {
                    tmp = listener.adapter.listenUsingRfcommWithServiceRecord("IVT-IBridge", BluetoothIBridgeDevice.SERVICE_UUID);
                    BluetoothIBridgeAdapter.log("SecureRfcomm+++++++" + tmp);
                }
            }


        } catch (IOException e) {
            Log.e("ConnectionListener", "Connection listen() failed", e);
        }
        // If listening threw IOException, tmp is still null here, and run() will return at once.
        serverSocket = tmp;
    }

    public final void run() {
        String threadName = "AcceptThread";
        setName(threadName);

        // Listen to the server socket if we're not connected
        while (running) {
            // A null serverSocket means the constructor could not listen, so the thread ends
            // without accepting anything.
            try {
                // This is a blocking call and will only return on a
                // successful connection or an exception
                if (serverSocket == null) return;
                BluetoothSocket socket = serverSocket.accept();
                // After each accepted socket the loop goes back to accept(), so one thread can
                // serve several incoming connections over its life. With no callback set, the
                // accepted socket is ignored.
                if (socket != null && listener.callback != null) {
                    listener.callback.onConnectionEstablished(socket);
                }
            } catch (IOException e) {
                Log.e("ConnectionListener", "accept() failed", e);
                // Any accept() failure ends the thread, including the one caused by cancel()
                // closing the server socket.
                break;
            }
        }
    }


    public final void cancel() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Log.e("ConnectionListener", "close() of server failed", e);
        }
    }

    /**
     * 通过反射创建不加密的蓝牙ServerSocket（SDK level 10 及以上使用）
     */
    private BluetoothServerSocket listenUsingInsecureRfcomm(String name,
                                                            UUID mUUID) {
        BluetoothServerSocket mmServerSocket = null;
        try {
            // The method is looked up by name at run time. Every reflection failure is printed and
            // leaves the result null for the constructor to handle.
            Method m = BluetoothAdapter.class.getMethod(
                    "listenUsingInsecureRfcommWithServiceRecord", String.class,
                    UUID.class);
            mmServerSocket = (BluetoothServerSocket) m.invoke(listener.adapter,
                    name, mUUID);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return mmServerSocket;
    }
}
