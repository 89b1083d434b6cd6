/*
 * Names the integer codes returned when the reader is opened; fromCode scans every constant and
 * returns UNKNOWN for an unlisted code such as 5, and also for 99.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

enum OpenDeviceResult {
	OPEN_DEVICE_AUDIO_RECORDFAILED(2),
	OPEN_DEVICE_AUDIO_TRACK_FAILED(1),
	OPEN_DEVICE_FAILED(-1),
	OPEN_DEVICE_FAILED_2(-2),
	OPEN_DEVICE_FAILED_3(-3),
	OPEN_DEVICE_SHAKE_FAILED(3),
	OPEN_DEVICE_SUCCESS(0),

	UNKNOWN(99);

	private final int code;

	public static OpenDeviceResult[] allValues() {
		return (OpenDeviceResult[]) values().clone();
	}

	OpenDeviceResult(int openDeviceCode) {
		this.code = openDeviceCode;
	}

	static OpenDeviceResult fromCode(int openDeviceCode) {
		for(OpenDeviceResult msg : allValues()) {
			if(openDeviceCode == msg.code)
				return msg;
		}

		return OpenDeviceResult.UNKNOWN;
	}
}
