/*
 * Output of UNS_GetSubFileHeader; the other fields are valid only when result is SUCCESS.
 */
package com.landicorp.uns;

/**
 * 子文件头信息：表项中的偏移、长度，子文件开头16字节的类型标签
 */
public class UNS_SubFileInfo {
	public int result = com.landicorp.uns.result.ERROR_UNS_SUBFILE_ID;
	public int offset;
	public int length;
	public String type;
}
