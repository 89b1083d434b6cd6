/*
 * Reads bytes from a connected Bluetooth socket in a polling loop, gathers one packet in the
 * shared BluetoothServiceStart.receiveBuffer, and writes outgoing bytes to the same socket. The
 * first chunk of a packet must hold at least three bytes so the length can be read from bytes 1
 * and 2; shorter chunks are held in headerPart and put in front of the next read.
 * service.headerReceived marks whether a header has been seen and is cleared once the buffered
 * length matches. An IOException ends the loop after telling the service the connection failed and
 * restarting it.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.ralnoro.mpos.android.utils.DataTypeConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
final class ConnectedThread extends Thread {
    private final BluetoothSocket socket;
    private byte[] buffer = null;
    /**
     * Length parsed from the current packet's header; each pass compares it against the buffered
     * data.
     */
    private int expectedLength = 0;
    /**
     * Bytes received before a full three-byte header was available; empty when nothing is pending.
     */
    private byte[] headerPart = new byte[0];
    private BluetoothServiceStart service;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public ConnectedThread(BluetoothServiceStart im, BluetoothSocket socket,
            final String socketType) {
        super();
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        service = im;
        Log.d("BluetoothChatService", "create ConnectedThread: " + socketType);
        this.socket = socket;

        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e("BluetoothChatService", "temp sockets not created", e);
        }
        inputStream = tmpIn;
        outputStream = tmpOut;
        new StringBuilder();
    }

    /**
     * Each pass reads whatever bytes are available. An empty chunk is ignored.
     */
    public final void run() {
        Log.i("BluetoothChatService", "BEGIN mConnectedThread");
        // Replaced at the start of each run, so a new connection begins with an empty shared
        // buffer.
        BluetoothServiceStart.receiveBuffer = new ByteArrayBuffer(150000);
        while (true) {
            try {
                // available() sizes the array, so read normally fills it without blocking; with 0
                // available, the zero-length read returns at once and the loop polls again.
                buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                if (buffer.length > 0) {
                    Log.v("BluetoothChatService", "Recive Data :"
                            + DataTypeConverter.byteArrayToHexString(buffer));
                    if (!service.headerReceived) {
                        if (headerPart.length > 0) {
                            byte[] joined = new byte[headerPart.length + buffer.length];
                            System.arraycopy(headerPart, 0, joined, 0, headerPart.length);
                            System.arraycopy(buffer, 0, joined, headerPart.length, buffer.length);
                            buffer = joined;
                        }
                        // The packet header carries the expected length in bytes 1 and 2.
                        if (buffer.length < 3) {
                            headerPart = buffer;
                            continue;
                        }
                        headerPart = new byte[0];
                        // bytesToInt weights lengthBytes[0] by 1 and lengthBytes[1] by 256, so
                        // buffer[1] is the high byte: 0x01 followed by 0x02 gives 258.
                        BluetoothServiceStart.lengthBytes[1] = buffer[1];
                        BluetoothServiceStart.lengthBytes[0] = buffer[2];
                        expectedLength = bytesToInt(BluetoothServiceStart.lengthBytes);

                        Log.i("BluetoothChatService", "Total Length :" + expectedLength);
                        BluetoothServiceStart.receiveBuffer.append(buffer, 0, buffer.length);
                        service.headerReceived = true;
                    } else {
                        BluetoothServiceStart.receiveBuffer.append(buffer, 0, buffer.length);
                    }
                    // Example: after 22 buffered bytes, 22 / 2 - 6 = 5, so a header length of 5
                    // completes the packet; integer division drops an odd byte.
                    if (expectedLength == ((BluetoothServiceStart.receiveBuffer.length() / 2) - 6)) {
                        System.out.println("iPaypadListener" + BluetoothServiceStart.iPaypadListener);
                        service.deviceResponse
                                .registerCallbackResponse(BluetoothServiceStart.iPaypadListener);
                        service.headerReceived = false;
                        new StringBuilder();
                    }
                }
            } catch (IOException e) {
                Log.e("BluetoothChatService", "disconnected", e);
                service.connectionFailed();
                service.start(service.adapter);
                break;
            }
        }
    }

    /**
     * Sums the bytes little-endian and adds 256 to negative values so each counts as unsigned:
     * 0xFF becomes 255, not -1.
     */
    private static int bytesToInt(byte[] bytes) {
        int intval = 0;
        for (int i = 0; i < bytes.length; i++) {
            intval += (bytes[i] >= 0 ? (int) bytes[i] : (bytes[i] + 256)) << (i * 8);
        }

        return intval;
    }

    public final void write(byte[] buffer) {
        try {
            Log.i("BluetoothChatService",
                    "Write Buffer Data " + DataTypeConverter.byteArrayToHexString(buffer));
            if (buffer != null) {
                outputStream.write(buffer);
            }

        } catch (IOException e) {
            Log.e("BluetoothChatService", "temp sockets not created", e);
        }
    }

    public final void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("BluetoothChatService", "close() of connect socket failed", e);
        }
    }
}
