package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB to serial converter.
 */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    UsbSerialDriver getDriver();

    /**
     * Claims the port's interfaces on the given connection.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Reads into dest and returns the byte count, or 0 when nothing came within timeoutMillis.
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    int write(byte[] src, int timeoutMillis) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;
}
