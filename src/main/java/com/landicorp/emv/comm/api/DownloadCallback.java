/*
 * Reports download progress as current out of total, an error code, or completion.
 */
package com.landicorp.emv.comm.api;

/**
 * 下载回调：下载进度、错误与完成通知
 */
public interface DownloadCallback {
	public void onDownloadProgress(int current, int total);

	public void onDownloadError(int code);

	public void onDownloadComplete();
}
