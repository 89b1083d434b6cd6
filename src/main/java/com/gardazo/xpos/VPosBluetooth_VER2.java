/*
 * Singleton channel to one Bluetooth device through BluetoothIBridgeAdapter. setAddress picks the
 * device, and open connects it and registers this object as data receiver. write sends a frame and
 * arms a read, onDataReceived appends incoming chunks to a shared 10240-byte buffer, and read
 * polls that buffer until a complete frame has arrived. The calls must come in the order
 * setAddress, open, then write followed by read; read returns an empty array unless the last write
 * actually sent. close and an empty address undo the receiver registration, and an empty address
 * also disconnects and destroys the adapter.
 */
package com.gardazo.xpos;

import android.content.Context;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;

/**
 * Bluetooth VER2 communication channel implementation.
 * Handles Bluetooth VER2 device connection, data transmission and reception.
 */
public class VPosBluetooth_VER2 extends CommunicationChannel implements BluetoothIBridgeAdapter.DataReceiver {

    private Context context;

    protected Context getContext() {
        return context;
    }

    protected void setContext(Context context) {
        SdkLog.logDebug("VPosBluetooth_IVT: setmContext: " + context);
        this.context = context;
    }

    private String address = "";

    protected String getAddress() {
        return address;
    }

    /**
     * Any new address clears selectedDevice, so the next open builds a device for it. A null or
     * empty address also unregisters the receiver if open, disconnects a connected device and
     * destroys the adapter, so a later open creates a fresh one. Teardown errors are only printed.
     */
    protected void setAddress(String address) {
        this.address = address;
        if ((address == null || "".equals(address))) {
            try {
                if (null != adapter) {
                    if (isOpen) {
                        adapter.unregisterDataReceiver(this);
                        synchronized (locker) {
                            isOpen = false;
                        }
                    }
                    if (selectedDevice != null && selectedDevice.isConnected()) {
                        adapter.disconnectDevice(selectedDevice);
                    }
                    if (null != adapter) {
                        adapter.destroy();
                        adapter = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        selectedDevice = null;
    }

    private static VPosBluetooth_VER2 instance = null;

    private VPosBluetooth_VER2() {
    }

    public static VPosBluetooth_VER2 getInstance() {
        if (instance == null) {
            instance = new VPosBluetooth_VER2();
        }

        return instance;
    }

    /**
     * isOpen marks both an established connection and an active receiver registration. locker
     * guards some of its updates and isConnecting.
     */
    private boolean isOpen = false;
    private BluetoothIBridgeDevice selectedDevice = null;
    private BluetoothIBridgeAdapter adapter = null;
    private Object locker = new Object();
    private boolean isConnecting = false;

    @Override
    public boolean open() {
        SdkLog.logError("VPosBluetooth_IVT: open: " + isOpen);
        // Without an address no device can be built, so open fails before the adapter is touched.
        if (getAddress() == null || "".equals(getAddress())) {
            SdkLog.logDebug("VPosBluetooth_IVT: bluetooth address is null");
            return false;
        }
        // Device and adapter are created lazily and reused across calls. The adapter is built from
        // whatever context is set at that moment.
        if (null == selectedDevice) {
            selectedDevice = BluetoothIBridgeDevice.createBluetoothIBridgeDevice(address);
        }

        if (null == adapter)
            adapter = new BluetoothIBridgeAdapter(context);

        SdkLog.logDebug("VPosBluetooth_IVT: open state isOpen : " + isOpen + " ,mSelectedDevice.isConnected(): "
                + selectedDevice.isConnected());

        // Registers only when not already open, matching close and setAddress, which unregister
        // only when isOpen is true.
        if (isOpen != true) {
            adapter.registerDataReceiver(this);
        }

        // An already connected device counts as open without a new connect attempt.
        if (selectedDevice.isConnected()) {
            isOpen = true;
            return isOpen;
        }

        // isConnecting stays true only if the adapter is enabled and connectDevice returns true.
        // Otherwise the waits below are skipped and open returns false.
        synchronized (locker) {
            isOpen = false;
            isConnecting = true;
        }

        // start the connection
        if (adapter.isEnabled()) {

            boolean bRet = adapter.connectDevice(selectedDevice);

            if (bRet == false) // connection fail
            {
                synchronized (locker) {
                    isConnecting = false;
                }
            }
        } else {
            // phone bluetooth not turn on
            synchronized (locker) {
                isConnecting = false;
            }
        }

        if (isConnecting) {
            int i;
            SdkLog.logInfo("VPosBluetooth_IVT: mSelectedDevice.isConnected() = " + selectedDevice.isConnected());
            // While the device still reports connected, this sleeps 100 ms per pass and stops once
            // i reaches 10: at most 11 sleeps, about 1.1 s. If it is not connected, the loop ends
            // at once.
            for (i = 0; selectedDevice.isConnected(); i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (i == 10) {
                    break;
                }
            }

            // wait for connected; i ends at 51 on time out
            i = 0;
            // Polls every 200 ms. A connection seen after k sleeps leaves i at k, never above 50,
            // while the timeout exits after 51 sleeps, about 10.2 s.
            while (!selectedDevice.isConnected()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (i++ == 50) {
                    SdkLog.logInfo("VPosBluetooth_IVT: open time out");
                    isOpen = false;
                    break;
                }
            }

            SdkLog.logInfo("VPosBluetooth_IVT: open i = " + i);

            // i below 51 means the loop ended because the device connected.
            if (i < 51) {
                isOpen = true;
            }
        }

        // A failed open drops the receiver registration again, so no receiver stays registered
        // after the attempt.
        if (adapter != null && !isOpen) {
            adapter.unregisterDataReceiver(this);
        }

        return isOpen;
    }

    @Override
    public void close() {
        SdkLog.logError("VPosBluetooth_IVT: close isOpen: " + isOpen);
        // Setting quit first makes a read waiting in its polling loop return an empty array on its
        // next pass. Nothing here clears the flag again, and the device is not disconnected.
        setQuit(true);

        if (adapter != null) {
            if (isOpen) {
                adapter.unregisterDataReceiver(this);

                synchronized (locker) {
                    isOpen = false;
                }
            }
        }

        // isOpen ends false even when there is no adapter.
        synchronized (locker) {
            isOpen = false;
        }
    }

    /**
     * Holds one response. write zeroes its header and length before each send, and onDataReceived
     * appends under a lock on this array.
     */
    private byte[] mReceiveBuffer = new byte[10240];
    /**
     * volatile so read, which polls without the lock, sees lengths updated by the receiving
     * thread.
     */
    private volatile int mReceivedLength = 0;
    /**
     * True only after a write actually sent.
     */
    private boolean mIsSended = false;

    @Override
    public byte[] read() {
        byte[] receivedData = new byte[0];
        int dataLength = 0;

        try {
            // Without a successful write there is nothing to wait for, so this returns an empty
            // array immediately.
            if (mIsSended == false) {
                return receivedData;
            }

            // Polls every 200 ms until a full frame is buffered, the device disconnects, the
            // header is rejected or quit is set. It has no time limit of its own.
            while (!getQuit()) {
                Thread.sleep(200);

                if (selectedDevice != null && !selectedDevice.isConnected()) {
                    SdkLog.logDebug("VPosBluetooth_IVT: read >> is not connected");
                    break;
                }

                // snapshot of the length filled in by onDataReceived
                int receivedLength = mReceivedLength;
                // Logs the buffer only when its length changed since the previous pass.
                if ((receivedLength > 0) && (dataLength != receivedLength)) {
                    byte[] temp = new byte[receivedLength];
                    System.arraycopy(mReceiveBuffer, 0, temp, 0, receivedLength);
                    SdkLog.logInfo(">>(" + receivedLength + ")[" + ByteUtils.bytesToHex(temp) + "]");
                }

                dataLength = receivedLength;
                // Three bytes or fewer cannot hold the header, so keep waiting.
                if (dataLength <= 3) {
                    continue;
                }

                // A frame must start with 0x4D. Anything else ends the read with an empty result.
                if (mReceiveBuffer[0] != 0x4D) {
                    break;
                }

                // The low length byte is widened to 0 to 255, so byte 0xC8 reads as -56 and
                // becomes 200.
                int mLength = mReceiveBuffer[2];

                if (mLength < 0)
                    mLength = 256 + mLength;

                // Frame size is the two-byte length plus 4. For example, bytes 4D 01 2C give
                // msglen 300 and size 304, so the read waits until 304 bytes are buffered.
                int msglen = (mReceiveBuffer[1] << 8) | mLength;
                int size = msglen + 4;

                if (size == dataLength) {
                    receivedData = new byte[dataLength];
                    System.arraycopy(mReceiveBuffer, 0, receivedData, 0, dataLength);
                    break;
                } else if (size < dataLength) {
                    break;
                }
            }

            // A quit set while waiting discards any frame already copied.
            if (this.getQuit()) {
                SdkLog.logError("VPosBluetooth_IVT: read >> isNeedQuit");
                return new byte[0];
            }

            SdkLog.logDebug("[read:" + ByteUtils.bytesToHex(receivedData) + "]");
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, yields an empty array.
            receivedData = new byte[0];
            e.printStackTrace();
        }
        return receivedData;
    }

    @Override
    public void write(byte[] data) {
        // reset the flag
        mIsSended = false;
        // mIsSended was cleared before this check, so a write on a closed channel makes the next
        // read return empty at once.
        if (!isOpen) // not opened
            return;

        // clear buffer
        synchronized (mReceiveBuffer) {
            // Resetting the length and zeroing the 4 header bytes under the buffer lock keeps read
            // from matching a frame left over from the previous exchange.
            mReceivedLength = 0;
            for (int i = 0; i < 4; i++) {
                mReceiveBuffer[i] = 0x00;
            }
        }

        // Sends only to a connected device. On failure mIsSended stays false and the error is only
        // logged, so the caller sees an empty read rather than an exception.
        if ((null != selectedDevice && null != adapter && selectedDevice.isConnected())) {
            adapter.send(selectedDevice, data, data.length);
            mIsSended = true;
            SdkLog.logDebug("[write:" + ByteUtils.bytesToHex(data) + "]");
        } else {
            SdkLog.logError("VPosBluetooth_IVT: write error");
        }
    }

    @Override
    public void onDataReceived(BluetoothIBridgeDevice device, byte[] data, int len) {
        // data that does not fit into the buffer is dropped
        synchronized (mReceiveBuffer) {
            // A chunk is stored whole or not at all. With 10200 bytes held, a 50-byte chunk would
            // pass 10240 and is discarded. The length grows only after the copy, both under the
            // lock.
            if (mReceivedLength + len > mReceiveBuffer.length) // full
            {
            } else {
                System.arraycopy(data, 0, mReceiveBuffer, mReceivedLength, len);
                mReceivedLength += len;
            }
        }
    }

}
