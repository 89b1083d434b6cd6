/*
 * Wraps an Android BluetoothDevice with a connection flag and a read buffer, and identifies it
 * only by hardware address. equals, hashCode and toString all use that address, so two wrappers of
 * the same remote device are interchangeable as map or set keys. The public factory resolves a
 * string address through the default adapter; the package factory wraps a device already obtained.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * BT IBridge设备: 由地址区分的远程蓝牙设备
 */
public final class BluetoothIBridgeDevice {

    // Serial Port Profile
    static final UUID SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // the last chunk ConnectedThread read from this device
    byte[] buffer;
    int length;

    private final BluetoothDevice device;
    /**
     * Volatile so a change made on one thread is seen by the others that read isConnected.
     */
    private volatile boolean connected = false;

    private BluetoothIBridgeDevice(BluetoothDevice device) {
        this.device = device;
    }

    public static BluetoothIBridgeDevice createBluetoothIBridgeDevice(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, including
        // lower-case hex digits; getDefaultAdapter returns null where the platform has no
        // Bluetooth.
        return new BluetoothIBridgeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    static BluetoothIBridgeDevice createBluetoothIBridgeDevice(BluetoothDevice device) {
        return new BluetoothIBridgeDevice(device);
    }

    BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    String getDeviceName() {
        return device.getName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothIBridgeDevice
                && device.getAddress().equals(((BluetoothIBridgeDevice) o).device.getAddress());
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    @Override
    public String toString() {
        return device.getAddress();
    }
}
