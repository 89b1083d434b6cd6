/*
 * Returns bytes 18 and 19 read little-endian, from 0 to 65535, or -2 when bufsize is under 128.
 */
package com.landicorp.uns;

/**
 * 子文件个数：18-19字节(小端)
 */
public class UNS_GetSubFileCount {
	public int GetSubFileCount(byte[] nsfilebuf, int bufsize) {
		if (nsfilebuf == null || bufsize < result.HEADER_SIZE) {
			return result.ERROR_UNS_FILE_SIZE;
		}
		return (nsfilebuf[18] & 0xff) | ((nsfilebuf[19] & 0xff) << 8);
	}
}
