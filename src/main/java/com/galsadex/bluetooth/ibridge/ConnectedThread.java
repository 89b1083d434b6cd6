/*
 * Owns one connected Bluetooth socket. run() reads from the socket's input stream in a loop and
 * hands each chunk to every registered DataReceiver, while write() sends bytes from the caller's
 * thread through a 64 KiB staging buffer. The receivers list is the same object ConnectionManager
 * edits, so each pass iterates a clone, and adds or removes made during dispatch don't change that
 * pass. When a read throws, the device is marked disconnected, message code 2 carrying the device
 * goes to the handler, and the socket is closed. cancel() and a failed write close the socket,
 * which makes the blocking read throw and so take that same path.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * BT IBridge蓝牙连接线程
 * <p/>
 * This thread runs during a connection with a remote device. It handles all
 * incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {

    private final BluetoothSocket socket;
    private final BluetoothIBridgeDevice device;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    private final IBridgeHandler handler;

    private ArrayList receivers;

    private byte[] buffer;

    public ConnectedThread(BluetoothSocket socket, BluetoothIBridgeDevice connectDevice, IBridgeHandler handler, ArrayList receivers) {
        Log.d("IBridgeConnectedThread", "create ConnectedThread: " + connectDevice.getDeviceName());
        this.socket = socket;
        device = connectDevice;
        this.handler = handler;
        this.receivers = receivers;

        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        // 65536-byte outgoing staging buffer, which caps how much one write() call can send.
        buffer = new byte[4 * 16384];
        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("IBridgeConnectedThread", "temp sockets not created", e);
        }
        inputStream = tmpIn;
        outputStream = tmpOut;
    }

    /**
     * 读取connection数据并分发给数据接收对象
     */
    public final void run() {
        Log.i("IBridgeConnectedThread", "BEGIN mConnectedThread");
        // Every read reuses this one 1024-byte array. A receiver that keeps the array after
        // onDataReceived will see it overwritten by the next read.
        byte[] buff = new byte[1024];
        // Keep listening to the InputStream while connected
        while (true) {
            try {
                int data;
                // Returns how many bytes were read, at most 1024. Only that many leading bytes of
                // buff are meaningful, and the count is passed as the length.
                data = inputStream.read(buff);
                /**
                 * 将返回的数据读取给device对象
                 */
                device.buffer = buff;
                // 蓝牙device的length
                device.length = data;
                if (receivers != null) {
                    ArrayList receivers = (ArrayList) this.receivers.clone();
                    int size = receivers.size();
                    for (int i = 0; i < size; i++) {
                        BluetoothIBridgeAdapter.DataReceiver receiver = (BluetoothIBridgeAdapter.DataReceiver) receivers.get(i);
                        // Delivery to a receiver is skipped whenever the device is not marked
                        // connected at that moment.
                        if (device.isConnected()) {
                            receiver.onDataReceived(device, device.buffer, device.length);
                        }
                    }
                }

            } catch (IOException e) {
                Log.e("IBridgeConnectedThread", "disconnected", e);
                // Notify that the connection has been closed
                Message msg = handler.obtainMessage(2);
                msg.obj = device;
                if (device != null) {
                    device.setConnected(false);
                }
                handler.sendMessage(msg);
                closeSocket(socket);
                return;
            }
        }
    }

    /**
     * Write to the connected OutStream.
     *
     * @param bytes The bytes to write
     */
    public final void write(byte[] bytes,int len) {
        try {
            // Example: with len 100000 only 65536 bytes are copied and sent, and the other 34464
            // are not. With len 10, exactly 10 bytes go out.
            int newBufferSize =Math.min(len,buffer.length);
            System.arraycopy(bytes, 0, buffer, 0, newBufferSize);
            BluetoothIBridgeAdapter.log("write data in Connections's ConnectionThread:"+len);
            outputStream.write(buffer, 0, newBufferSize);
            outputStream.flush();
        } catch (IOException e) {
            Log.e("IBridgeConnectedThread", "Exception during write", e);
            // Close the link so the read loop reports the disconnection through the handler
            closeSocket(socket);
        }
    }

    public final void cancel() {
        closeSocket(socket);
    }

    /**
     * Equality is decided by the device alone, so two threads on different sockets for the same
     * device compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;

        if (!(o instanceof ConnectedThread)) return false;

        ConnectedThread connectedThread = (ConnectedThread) o;
        return connectedThread.device.equals(device);
    }

    public final BluetoothIBridgeDevice getDevice() {
        return device;
    }

    /**
     * Input stream, output stream and socket are closed in that order. Each close has its own try,
     * so one failure does not stop the later closes.
     */
    private static void closeSocket(BluetoothSocket socket) {
        if (socket != null) {
            try {
                InputStream inputStream = socket.getInputStream();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                OutputStream outputStream = socket.getOutputStream();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
