/*
 * Receives the outcome of an attempt to open the reader's communication device.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

interface DeviceStatusCallback
{
	void onDeviceStatus(OpenDeviceResult result);
}
