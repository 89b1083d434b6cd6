/*
 * Finds the communication and data interfaces, claims both and picks the endpoints by direction;
 * open then sends the line coding, which setParameters resends later. write makes a new IN request
 * before sending, so a read after it waits for the reply on that request. Both need open to have
 * run first.
 */
package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * A CDC-ACM port: a communication interface taking the line coding and a data interface with a
 * bulk endpoint each way. The line coding comes from the driver's fields. Each write sets up a
 * fresh request on the IN endpoint for the reply, and reads queue on it.
 */
class CdcAcmSerialPort extends BaseSerialPort {

    private static final int USB_RECIP_INTERFACE = 0x01;
    /**
     * Class request to an interface, host to device; SET_LINE_CODING is request 0x20.
     */
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | USB_RECIP_INTERFACE;
    private static final int SET_LINE_CODING = 0x20;

    private final CdcAcmSerialDriver driver;
    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbRequest readRequest;

    CdcAcmSerialPort(CdcAcmSerialDriver driver, UsbDevice device, int portNumber) {
        super(device, portNumber);
        this.driver = driver;
    }

    @Override
    public UsbSerialDriver getDriver() {
        return driver;
    }

    @Override
    public void open(UsbDeviceConnection connection) throws IOException {
        // If several interfaces share a class, the last one found is kept.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = usbInterface;
            } else if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                dataInterface = usbInterface;
            }
        }
        // Checks run in order, so the data interface is claimed only after the control interface
        // is; true forces the claim.
        if (controlInterface == null || dataInterface == null
                || !connection.claimInterface(controlInterface, true)
                || !connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim the CDC-ACM interfaces");
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            // Any endpoint not IN is taken as the write endpoint, and the last one of each
            // direction is kept.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                readEndpoint = endpoint;
            } else {
                writeEndpoint = endpoint;
            }
        }
        // Stored before setLineCoding, which sends through it.
        this.connection = connection;
        setLineCoding();
    }

    @Override
    public void close() throws IOException {
        if (connection == null) {
            throw new IOException("Already closed");
        }
        connection.close();
        connection = null;
    }

    @Override
    public int read(byte[] dest, int timeoutMillis) throws IOException {
        synchronized (readLock) {
            ByteBuffer buffer = ByteBuffer.wrap(dest, 0, Math.min(dest.length, readBuffer.length));
            // dest is capped at readBuffer's length; a failed queue throws instead of returning 0.
            if (!readRequest.queue(buffer)) {
                throw new IOException("Error reading");
            }
            try {
                // Blocks up to timeoutMillis; on timeout the request is cancelled and 0 is
                // returned.
                connection.requestWait(timeoutMillis);
            } catch (TimeoutException e) {
                readRequest.cancel();
                return 0;
            }
            // The position has moved past the bytes received, so it is the count read.
            return buffer.position();
        }
    }

    @Override
    public int write(byte[] src, int timeoutMillis) throws IOException {
        synchronized (writeLock) {
            // The previous read request is released and replaced before sending, so the reply is
            // awaited on a fresh request.
            if (readRequest != null) {
                readRequest.close();
            }
            readRequest = new UsbRequest();
            readRequest.initialize(connection, readEndpoint);
            // Returns bytes sent, or a negative value on failure, which throws.
            int count = connection.bulkTransfer(writeEndpoint, src, src.length, timeoutMillis);
            if (count < 0) {
                throw new IOException("Error writing " + src.length + " bytes");
            }
            return count;
        }
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        driver.baudRate = baudRate;
        driver.dataBits = (byte) dataBits;
        // STOPBITS_1 becomes 0 and any other value becomes 2; parity is passed through unchanged.
        driver.stopBits = (byte) (stopBits == STOPBITS_1 ? 0 : 2);
        driver.parity = (byte) parity;
        setLineCoding();
    }

    /**
     * Rate (four bytes, low first), stop bits, parity and data bits.
     */
    private void setLineCoding() throws IOException {
        int rate = driver.baudRate;
        // Seven bytes; 9600 is 0x2580, giving 80 25 00 00 before stop bits, parity and data bits.
        byte[] lineCoding = {(byte) rate, (byte) (rate >> 8), (byte) (rate >> 16), (byte) (rate >> 24),
                driver.stopBits, driver.parity, driver.dataBits};
        // Addressed to the control interface's id, with a 5000 ms timeout; a negative result
        // throws.
        if (connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, controlInterface.getId(), lineCoding,
                lineCoding.length, 5000) < 0) {
            throw new IOException("SET_LINE_CODING failed");
        }
    }
}
