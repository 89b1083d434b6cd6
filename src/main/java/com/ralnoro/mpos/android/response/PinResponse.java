/*
 * Splits a PIN reply string so that the last 20 characters become the KSN and everything before
 * them becomes the PIN block.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class PinResponse implements IResponse {

	private String pinBlock;
	private String pinKsn;

	public PinResponse( String kptResponse){
		// For a 36-character input the block is 16 characters. Input shorter than 20 characters
		// makes substring throw.
		pinBlock = kptResponse.substring(0, kptResponse.length() - 20);
		pinKsn	 = kptResponse.substring(kptResponse.length() - 20);
	}

	public String getPinBlock() {
		return pinBlock;
	}

	public void setPinBlock(String pinBlock) {
		this.pinBlock = pinBlock;
	}

	public String getPinKsn() {
		return pinKsn;
	}

	public void setPinKsn(String pinKsn) {
		this.pinKsn = pinKsn;
	}

}
