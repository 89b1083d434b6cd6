package com.ralnoro.mpos.android;

import com.ralnoro.mpos.android.contract.IRequest;

public class FprParams implements IRequest{

	/**
	 *property that control the capture engine. Through this set of properties the application can perform various operation such as enabling/disabling calibration,
selecting image format, get image dimensions and select fingerprint resolution and perform fingerprint storage.
	 */
	private int fprParams;

	/**
	 * @return the fprParams
	 */
	public int getFprParams() {
		return fprParams;
	}

	/**
	 * @param fprParams the fprParams to set
	 */
	public void setFprParams(int fprParams) {
		this.fprParams = fprParams;
	}

	
	
	
}
