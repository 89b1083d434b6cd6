package com.ralnoro.mpos.android;

/**
 * The kind of dongle found by DeviceDiscovery.
 */
public enum Device {
	JP
}
