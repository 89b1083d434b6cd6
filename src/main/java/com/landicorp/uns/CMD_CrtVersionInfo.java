/*
 * Filled by CMD_GetCrtVersionInfo; the array stays empty until that call.
 */
package com.landicorp.uns;

/**
 * 设备返回的驱动版本信息：以0分隔的各版本文本
 */
public class CMD_CrtVersionInfo {
	public String[] versions = new String[0];
}
