/*
 * Splits a zero-separated ASCII buffer into versionInfo and returns the count; split is also used
 * by CMD_GetCrtVersionInfo.
 */
package com.landicorp.uns;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析本底版本缓冲区：以0分隔的ASCII文本
 */
public class CMD_GetVersionInfo {
	public int GetVersionInfo(byte[] machineVersionBuf, int bufsize, CMD_VersionInfo versionInfo) {
		versionInfo.versions = split(machineVersionBuf, bufsize);
		return versionInfo.versions.length;
	}

	static String[] split(byte[] buf, int bufsize) {
		List<String> list = new ArrayList<String>();
		// A null buffer or a bufsize of 0 or less gives an empty array; the scan never passes
		// buf.length.
		int n = buf == null ? 0 : Math.min(bufsize, buf.length);
		for (int start = 0; start < n; ) {
			String s = result.readText(buf, start, n - start);
			if (s.length() > 0) {
				list.add(s);
			}
			while (start < n && buf[start] != 0) start++;
			start++;
		}
		return list.toArray(new String[0]);
	}
}
