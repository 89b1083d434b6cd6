package com.ralnoro.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * A driver for a set of ports found on a USB to serial converter
 * device. A single converter may contain one or more ports.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();
    
    /**
     * Returns all available ports for this device. This list must have at least
     * one entry.
     */
    List getPorts();

}
