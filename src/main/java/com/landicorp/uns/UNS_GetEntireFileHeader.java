/*
 * Fills the header fields only after UNS_CheckValid passes.
 */
package com.landicorp.uns;

/**
 * 读取NS文件头：标签、CRC、子文件个数
 */
public class UNS_GetEntireFileHeader {
	public int GetEntireFileHeader(byte[] nsfilebuf, int bufsize, UNS_EntireFileInfo info) {
		info.result = new UNS_CheckValid().CheckValid(nsfilebuf, bufsize);
		if (info.result != result.SUCCESS) {
			return info.result;
		}
		info.tag = result.readText(nsfilebuf, 0, 16);
		// Rebuilds the stored CRC little-endian: bytes 0x34 0x12 give 0x1234.
		info.crc = (nsfilebuf[16] & 0xff) | ((nsfilebuf[17] & 0xff) << 8);
		info.subFileCount = new UNS_GetSubFileCount().GetSubFileCount(nsfilebuf, bufsize);
		return info.result;
	}
}
