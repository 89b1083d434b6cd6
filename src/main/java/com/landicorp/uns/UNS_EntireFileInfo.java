/*
 * Output of UNS_GetEntireFileHeader; result stays ERROR_UNS_FILE_SIZE until that call sets it.
 */
package com.landicorp.uns;

/**
 * NS文件头信息
 */
public class UNS_EntireFileInfo {
	public int result = com.landicorp.uns.result.ERROR_UNS_FILE_SIZE;
	public String tag;
	public int crc;
	public int subFileCount;
}
