package com.gardazo.xpos;

/**
 * State of the link to the device while QPOSService opens its channel.
 */
enum DeviceState {
    CONNECTING,
    CONNECTED,
    ERROR
}
