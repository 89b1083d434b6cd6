package com.ralnoro.mpos.android;

/**
 * @category Fpr Parameters<br>
 *           Property IDs of the fingerprint capture engine.<br>
 */
public enum FprProperties {
	CAPTURE_IMAGE(1), STREAM_IMAGE(2), EXTRACT_FEATURE(3), MATCH(
			4), IDENTIFY(5), STORAGE(6), CALIBRATION(7), RESOLUTION(
			8), IMAGE_FORMAT(9), IMAGE_HEIGHT(10), IMAGE_WIDTH(
			11);

	private int paramId;

	private FprProperties(int paramId) {

		this.paramId = paramId;
	}

	public final int getParamId() {
		return paramId;
	}
}
