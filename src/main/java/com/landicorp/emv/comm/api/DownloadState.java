/*
 * Stages of a download; allValues returns a fresh array, as values() does.
 */
package com.landicorp.emv.comm.api;

/**
 * 下载过程的状态<BR>
 */
enum DownloadState {
	DOWNLOAD_START, DOWNLOAD_END, DOWNLOAD_SEND_OK, DOWNLOAD_RECEIVE, DOWNLOAD_TIMEOUT, DOWNLOAD_ERROR;

	static DownloadState[] allValues() {
		return values();
	}
}
