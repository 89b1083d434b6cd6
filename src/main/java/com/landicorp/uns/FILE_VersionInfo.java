/*
 * Output of UNS_GetSubFileVersionInfo; the other fields are set only when result becomes SUCCESS.
 */
package com.landicorp.uns;

/**
 * 子文件版本信息：类型标签与表项8-31字节中的版本文本
 */
public class FILE_VersionInfo {
	public int result = com.landicorp.uns.result.ERROR_UNS_SUBFILE_ID;
	public String fileType;
	public String version;
	public int length;
}
