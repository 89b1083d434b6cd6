/*
 * Converts a hex-encoded status with DataTypeConverter.hexStringToString and keeps the result in a
 * static field.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class DevPowerManagement implements IRequest {
	/**
	 * Static, so every instance shares this value. Each construction overwrites it, and before any
	 * construction it reads "0".
	 */
	public static String devStatus ="0";

	public DevPowerManagement(String key) {
		System.out.println("Data : " + key);
		this.devStatus =  DataTypeConverter.hexStringToString(key);

	}

	public String getDeviceStatus() {
		return devStatus;
	}

}
