/*
 * Splits the first bufsize bytes at zero bytes into versionInfo, dropping empty texts, and returns
 * how many were kept; a null buffer gives 0.
 */
package com.landicorp.uns;

/**
 * 解析驱动版本缓冲区：以0分隔的ASCII文本
 */
public class CMD_GetCrtVersionInfo {
	public int GetCrtVersionInfo(byte[] machineVersionBuf, int bufsize, CMD_CrtVersionInfo versionInfo) {
		versionInfo.versions = CMD_GetVersionInfo.split(machineVersionBuf, bufsize);
		return versionInfo.versions.length;
	}
}
