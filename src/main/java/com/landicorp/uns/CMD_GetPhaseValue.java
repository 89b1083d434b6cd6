/*
 * Reads the buffer's first byte as 0 to 255; a null or empty buffer gives -2, so any negative
 * result means failure.
 */
package com.landicorp.uns;

/**
 * 设备工作阶段：缓冲区首字节
 */
public class CMD_GetPhaseValue {
	public int GetPhaseValue(byte[] phaseBuf, int bufsize) {
		if (phaseBuf == null || bufsize < 1) {
			return result.ERROR_UNS_FILE_SIZE;
		}
		return phaseBuf[0] & 0xff;
	}
}
