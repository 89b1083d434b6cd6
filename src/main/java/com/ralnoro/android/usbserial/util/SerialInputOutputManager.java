package com.ralnoro.android.usbserial.util;

import android.os.Handler;
import android.os.Looper;

import com.ralnoro.android.usbserial.driver.UsbSerialPort;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Runs one exchange on a serial port: writes the packet given to writeAsync, reads until one whole
 * packet (type, two-byte length, then length + 4 bytes) is back and hands it to DeviceResponse on
 * the main looper.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_WAIT_MILLIS = 200;
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final UsbSerialPort port;
    private byte[] pendingWrite;
    private volatile boolean stopped;

    public SerialInputOutputManager(UsbSerialPort port) {
        this.port = port;
    }

    public synchronized void writeAsync(byte[] data) {
        pendingWrite = data;
        notifyAll();
    }

    private synchronized byte[] takeWrite() throws InterruptedException {
        while (pendingWrite == null) {
            wait();
        }
        return pendingWrite;
    }

    /**
     * Ends this exchange after its write: a reply not yet begun is no longer read, and a reply begun
     * is given up at the first read that brings nothing more of it.
     */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        try {
            port.write(takeWrite(), WRITE_WAIT_MILLIS);
            final ByteArrayBuffer packet = new ByteArrayBuffer(64);
            // Each read asks for the bytes still missing: the header, then the rest of the packet.
            int size = 3;
            int read = 0;
            while (packet.length() < size) {
                // With nothing read yet, read is 0 too, so this covers a reply not yet begun.
                if (stopped && read == 0) {
                    if (packet.length() > 0) {
                        LogUtils.write("SerialInputOutputManager", "Reply incomplete: " + packet.length() + " of " + size + " bytes");
                    }
                    return;
                }
                byte[] chunk = new byte[size - packet.length()];
                read = port.read(chunk, READ_WAIT_MILLIS);
                packet.append(chunk, 0, read);
                if (packet.length() >= 3) {
                    size = ((packet.byteAt(1) & 0xFF) << 8 | (packet.byteAt(2) & 0xFF)) + 7;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    DeviceResponse.getInstance().parseResponse(packet);
                }
            });
        } catch (IOException e) {
            LogUtils.write("SerialInputOutputManager", "Serial exchange failed: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
