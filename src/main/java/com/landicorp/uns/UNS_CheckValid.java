/*
 * Validates an NS buffer in order: size, tag, CRC, then every sub-file table entry, and returns
 * the first failure code.
 */
package com.landicorp.uns;

import com.landicorp.liu.comm.api.CRC16;

/**
 * 检查NS文件合法性：16字节标签"LANDI-UNS"，16-17字节为18字节起至文件尾的CRC16(小端)，子文件表在文件内
 */
public class UNS_CheckValid {
	public int CheckValid(byte[] nsfilebuf, int bufsize) {
		// Requires at least the 128-byte header and a bufsize no larger than the array.
		if (nsfilebuf == null || bufsize < result.HEADER_SIZE || bufsize > nsfilebuf.length) {
			return result.ERROR_UNS_FILE_SIZE;
		}
		if (!result.readText(nsfilebuf, 0, 16).startsWith(result.UNS_TAG)) {
			return result.ERROR_UNS_FILE_TAG;
		}
		// The CRC covers bytes 18 to bufsize-1, so the count field is checked too.
		byte[] rcheck = new byte[bufsize - 18];
		System.arraycopy(nsfilebuf, 18, rcheck, 0, rcheck.length);
		short crc = new CRC16().getCrc(rcheck);
		// Low CRC byte must match byte 16 and high byte must match byte 17.
		if ((byte) crc != nsfilebuf[16] || (byte) (crc >> 8) != nsfilebuf[17]) {
			return result.ERROR_UNS_FILE_CRC;
		}
		int count = new UNS_GetSubFileCount().GetSubFileCount(nsfilebuf, bufsize);
		for (int k = 0; k < count; k++) {
			UNS_SubFileInfo info = new UNS_SubFileInfo();
			// A bad entry reports ERROR_UNS_FILE_SIZE whatever code the header call returned; a
			// count of 0 passes.
			if (new UNS_GetSubFileHeader().GetSubFileHeader(nsfilebuf, bufsize, k, info) != result.SUCCESS) {
				return result.ERROR_UNS_FILE_SIZE;
			}
		}
		return result.SUCCESS;
	}
}
