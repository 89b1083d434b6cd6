/*
 * Exposes a single CdcAcmSerialPort, number 0, for its UsbDevice, and publishes the
 * vendor-to-product table that ProbeTable reads by reflection through getSupportedDevices. The
 * public line settings default to 115200 baud, 8 data bits, parity 0 and stop bits 0. The port is
 * built with a reference to this driver.
 */
package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CdcAcmSerialDriver implements UsbSerialDriver {

    final String TAG = CdcAcmSerialDriver.class.getSimpleName();

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort;
    public  int baudRate=115200;
    public byte parity=0;
    public  byte stopBits=0;
    public byte dataBits=8;
    public  CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        mPort = new CdcAcmSerialPort(this, mDevice, 0);
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List getPorts() {
        // singletonList is immutable, so callers cannot add ports to the returned list.
        return Collections.singletonList(mPort);
    }

    /**
     * Keys are vendor IDs boxed as Integer, and values are int arrays of product IDs. ProbeTable
     * adds one entry per pair, so a repeated product ID, such as 0x44 listed twice under 9025,
     * just overwrites the same entry.
     */
    public static Map getSupportedDevices() {
        final Map supportedDevices = new LinkedHashMap();

        // vendorId -> supported productIds
        supportedDevices.put(9025,new int[]{0x01,0x43,0x10,0x42,0x3b,0x44,0x3f,0x44,0x8036});
        supportedDevices.put(5824, new int[]{0x483});
        supportedDevices.put(1003, new int[]{0x2044});
        supportedDevices.put(1250, new int[]{0x1411});
        supportedDevices.put(5538, new int[]{0x0300});
        supportedDevices.put(7855, new int[]{0x0004});

        return supportedDevices;
    }
}
