/*
 * Splits a raw reader response into a status word from its last two bytes and an optional payload
 * from the bytes before them, each also kept as hex text via LandiCommandHandler.bytesToHex;
 * success means a status word of 9000.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class ApduResponse {
	private static final String tag = ApduResponse.class.getSimpleName();
	private String statusWord;
	private byte[] data;
	private String payload;

	/*
	The last 2 bytes give the status word.
	Any bytes before them are the payload.
	 */
	public ApduResponse(final byte[] data) throws ResponseParseException {
		if(data == null || data.length < 2) {
			LogUtils.write(tag, "");
			throw new ResponseParseException("Invalid data");
		}

		byte[] statusWordBytes = new byte[2];

		// A response of exactly two bytes has no payload, so data and payload stay null.
		if(data.length > 2) {
			this.data = new byte[data.length - 2];
			System.arraycopy(data, 0, this.data, 0, data.length - 2);
			payload = LandiCommandHandler.bytesToHex(this.data);
		}

		statusWordBytes[0] = data[data.length - 2];
		statusWordBytes[1] = data[data.length - 1];

		statusWord = LandiCommandHandler.bytesToHex(statusWordBytes);
	}

	//Getter methods

	public final String getStatusWord() {
		return statusWord;
	}

	//Can be null
	public final byte[] getData() {
		return data;
	}

	//Can be null
	public final String getPayload() {
		return payload;
	}

	public final boolean isSuccess() {
		return ("9000".equals(statusWord));
	}
}
