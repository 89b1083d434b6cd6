package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Connection state of the reader.
 */
public interface DeviceStatusHandler {
    void onConnected();

    void onDisconnected();

    void onError(String message);
}
