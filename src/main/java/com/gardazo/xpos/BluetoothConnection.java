/*
 * Drives one Bluetooth RFCOMM link to the device as the single shared CommunicationChannel.
 * setAddress stores the target, open connects and takes the socket streams, write sends a frame
 * and allows reads, and read pulls one framed reply through readPacket. The socket, the streams
 * and the connected flag are shared by these calls, so open must succeed before write or read is
 * used. close, or setting an empty address, tears them all down. The inherited quit flag is set by
 * close and by timeouts in CommunicationChannel, and it is what lets a waiting readPacket give up
 * and return an empty array.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection extends CommunicationChannel {

    private static BluetoothConnection instance = null;
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Empty means no target, and open refuses to connect until a non-empty address is set.
     */
    private String address = "";
    private boolean connected = false;
    /**
     * Set by a successful write and cleared by a failed one; read returns nothing unless it is
     * set, and reading does not clear it.
     */
    private boolean written = false;

    public String getAddress() {
        return address;
    }

    /**
     * A null or empty address closes the streams and the socket and marks the link disconnected.
     * Any other value is only stored, and because open returns early while connected, a new
     * address takes effect only after a close.
     */
    public void setAddress(String address) {
        this.address = address;
        if (address == null || address.equals("")) {
            if (socket != null) {
                try {
                    if (socket == null) return;
                    SdkLog.logDebug("socket close");
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    if (inputStream != null) {
                        inputStream.close();
                        inputStream = null;
                    }
                    socket.close();
                    socket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                connected = false;
            }
        }
    }

    private BluetoothConnection() {
    }

    /**
     * Creates the one instance lazily on the first call, and every later call returns that same
     * instance.
     */
    public static BluetoothConnection getInstance() {
        if (instance == null) instance = new BluetoothConnection();

        return instance;
    }


    @Override
    public boolean open() {

        // No reconnect happens while a link is up, even if the address has changed since it was
        // opened.
        if (connected) {
            return true;
        }

        if(getAddress() != null && !"".equals(getAddress())){
            try {

                socket = new RfcommSocketProvider(getAddress()).createSocket();
                if (socket == null){
                    SdkLog.logDebug("bluetooth socket is null");
                    return false;
                }
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream =  socket.getInputStream();
                connected = true;

                return true;

            } catch (IOException e) {
                e.printStackTrace();
                // close releases any half-opened socket, but it also sets quit, which
                // receivePacket clears again before the next read.
                close();
                SdkLog.logDebug("BT open Exception");
                return false;
            }
        }else{
            SdkLog.logDebug("bluetooth address is null");
            return false;
        }


    }

    @Override
    public void close() {
        setQuit(true);
        try {
            if (socket != null) {
                SdkLog.logDebug("socket close");
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            SdkLog.logDebug("BT close IOException");
            e.printStackTrace();
        }
        connected = false;
    }

    @Override
    public byte[] read() {
        byte[] data = {};
        try {
            // Without a successful write before it there is no request to answer, so an empty
            // array is returned instead.
            if (!written) {
                SdkLog.logDebug("VposBluetooth: write error");
                return data;
            }

            data = readPacket();

            SdkLog.logDebug("[read:" + ByteUtils.bytesToHex(data) + "]");

        } catch (IOException e) {
            data = new byte[]{};
            SdkLog.logDebug("BT read IOException");
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public void write(byte[] data) {

        try {
            outputStream.write(data);
            outputStream.flush();
            written = true;
            SdkLog.logDebug("[write:" + ByteUtils.bytesToHex(data) + "]");

        } catch (IOException e) {
            SdkLog.logDebug("BT write IOException");
            e.printStackTrace();
            written = false;
        }

    }

    /**
     * Returns the next byte, looping while the stream reports end of data; if quit is set during
     * that loop it returns 0, and the caller's own quit check then abandons the packet.
     */
    private byte readByte(InputStream inp) throws IOException {
        int newData;
        if ((newData = inp.read()) == -1) {
            do {
                SdkLog.logDebug("quit read");
                if (getQuit()) return 0;
            } while ((newData = inp.read()) == -1);
        }

        return (byte) newData;
    }

    public byte[] readPacket() throws IOException {
        int count = 0;

        byte[] data = new byte[3];

        // wait for the 0x4D header, then read the two length bytes
        while (count < 3) {
            if (getQuit()) return new byte[]{};

            data[count] = readByte(inputStream);

            // Until the first byte is 0x4D, count stays 0 and each new byte overwrites data[0], so
            // leading bytes are discarded.
            if (data[0] != 0x4D) continue;

            count++;
        }

        // The two bytes after the header form a big-endian length, with the signed low byte lifted
        // into 0–255. For example 4D 01 02 gives 0x0102 = 258, so 259 more bytes are read into a
        // 262-byte buffer.
        int length = data[2];
        if (length < 0) length += 256;
        length += (data[1] & 0xFF) << 8;
        byte[] buffer = new byte[length + 1 + 3];

        for (int i = 0; i < (length + 1); i++) {
            if (getQuit()) return new byte[]{};
            buffer[3 + i] = readByte(inputStream);
        }

        System.arraycopy(data, 0, buffer, 0, 3);
        return buffer;
    }
}
