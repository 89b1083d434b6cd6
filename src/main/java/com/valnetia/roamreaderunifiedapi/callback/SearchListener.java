package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.data.Device;

/**
 * Receives the devices found by DeviceManager.searchDevices.
 */
public interface SearchListener {
    void onDeviceDiscovered(Device device);

    void onDiscoveryComplete();
}
