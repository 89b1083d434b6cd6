/*
 * Reports calibration progress as a double, text notes, and a result code with its parameters.
 */
package com.landicorp.emv.comm.api;

/**
 * 通信参数校准回调
 */
public interface CalibrateParamCallback {
	public void onComplete(int result, CommParameter param);

	public void onInformation(String info);

	public void onProgress(double progress);
}
