package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;

/**
 * Runnable used to deliver the status of the device to a status handler.
 */
final class DeviceStatusRunnable implements Runnable {
    /**
     * Values are captured at construction and delivered unchanged whenever the runnable runs, on
     * whatever thread runs it.
     */
    private DeviceStatusHandler deviceStatusHandler;
    private String message;
    private LandiReader reader;
    private boolean isConnected;

    /**
     * Constructor to initialize the runnable with device status parameters.
     * @param reader {@link LandiReader} for which device status is related.
     * @param deviceStatusHandler {@link DeviceStatusHandler} which would be notified once device status is available.
     * @param isConnected {@link Boolean} indicating if device is connected or disconnected.
     * @param message {@link String} providing additional information regarding the status of the device.
     */
    DeviceStatusRunnable(LandiReader reader, DeviceStatusHandler deviceStatusHandler, boolean isConnected, String message){
        this.reader = reader;
        this.deviceStatusHandler = deviceStatusHandler;
        this.isConnected = isConnected;
        this.message = message;
    }

    @Override
    public void run() {
        // Delivery goes through the reader rather than straight to the handler, so the reader
        // decides how the status reaches it.
        reader.postDeviceStatusOnStatusHandler(deviceStatusHandler, isConnected, message);
    }
}
