/*
 * Return codes, NS layout constants and the shared little-endian and text readers used by the UNS
 * parsers.
 */
package com.landicorp.uns;

/**
 * NS文件解析的返回码
 */
public class result {
	public static final int SUCCESS = 0;
	public static final int ERROR_UNS_FILE_PATH = -1;	//文件路径错误
	public static final int ERROR_UNS_FILE_SIZE = -2;	//文件长度不足
	public static final int ERROR_UNS_FILE_TAG = -3;	//不是UNS文件
	public static final int ERROR_UNS_FILE_CRC = -4;	//CRC校验错误
	public static final int ERROR_UNS_SUBFILE_ID = -5;	//子文件号超出范围

	static final String UNS_TAG = "LANDI-UNS";
	static final int HEADER_SIZE = 128;	//子文件表从128字节开始
	static final int ENTRY_SIZE = 32;	//每个子文件表项32字节

	/** 小端读取4字节 */
	static int readInt(byte[] buf, int off) {
		// Bytes 01 00 00 80 give 0x80000001, a negative int, which callers reject as an offset.
		return (buf[off] & 0xff) | ((buf[off + 1] & 0xff) << 8) | ((buf[off + 2] & 0xff) << 16) | ((buf[off + 3] & 0xff) << 24);
	}

	/** 以0结尾的ASCII字段 */
	static String readText(byte[] buf, int off, int len) {
		int end = off;
		// The text stops at a zero byte, at len bytes, or at the array end; trim then drops
		// leading and trailing blanks.
		while (end < off + len && end < buf.length && buf[end] != 0) {
			end++;
		}
		return new String(buf, off, end - off, java.nio.charset.StandardCharsets.US_ASCII).trim();
	}
}
