/*
 * Outcome of a data exchange: send done, partial or full received bytes, timeout, or coded error.
 */
package com.landicorp.emv.comm.api;

/**
 * 通信回调：数据交互的结果通知
 */
public interface CommunicationCallBack {
	public void onSendOK();

	public void onProgress(byte[] data);

	public void onReceive(byte[] data);

	public void onTimeout();

	public void onError(int code, String msg);
}
