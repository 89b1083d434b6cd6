/*
 * Looks up a Bluetooth device by address on the default adapter and creates an unconnected RFCOMM
 * socket for a fixed service UUID, which the caller must still connect. A failed socket creation
 * returns null instead of throwing.
 */
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * Provider for RFCOMM socket creation for Bluetooth communication
 */
public class RfcommSocketProvider {
    private BluetoothDevice mDevice = null;

    public RfcommSocketProvider(String address) {
        BluetoothAdapter btA = BluetoothAdapter.getDefaultAdapter();
        // getRemoteDevice throws IllegalArgumentException for a malformed address, so construction
        // fails.
        mDevice = btA.getRemoteDevice(address);
    }

    public BluetoothSocket createSocket() {
       if (mDevice == null) {
            return null;
        }

        BluetoothSocket sock = null;

        try {
            final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            sock = mDevice.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException io) {
            sock = null;
        }

        return sock;
    }
}
