/*
 * Holds the state shared by USB serial port implementations. This covers the UsbDevice and port
 * number, a connection that starts as null, separate read and write lock objects, and 32 KiB read
 * and write buffers allocated for each port. getSerial dereferences connection, so it needs
 * connection to be assigned before it is called.
 */
package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

abstract class BaseSerialPort implements UsbSerialPort {

    protected final UsbDevice device;
    
    protected byte[] writeBuffer;
    protected UsbDeviceConnection connection=null;
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();
    protected byte[] readBuffer;
    private int portNumber;

    public BaseSerialPort(UsbDevice device, int portNumber) {
        this.device = device;
        this.portNumber = portNumber;
        readBuffer = new byte[32 * 1024];
        writeBuffer = new byte[32 * 1024];
    }
    
    @Override
    public String toString() {
        return String.format("<%s device_name=%s device_id=%s port_number=%s>",
                getClass().getSimpleName(),
                device.getDeviceName(),
                device.getDeviceId(),
                portNumber);
    }

    public int getPortNumber() {
        return portNumber;
    }

    public String getSerial() {
        return connection.getSerial();
    }

    @Override
    public boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) {
        // Returns true only when neither purge is requested. Any real purge request gets false,
        // because nothing is purged at this level.
        if (!purgeReadBuffers && !purgeWriteBuffers) {
            // Nothing to purge
            return true;
        }
        return false;
    }
    
}
