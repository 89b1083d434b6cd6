/*
 * Copies type and length from the sub-file header and reads the version text from that sub-file's
 * table entry.
 */
package com.landicorp.uns;

/**
 * 读取子文件版本信息
 */
public class UNS_GetSubFileVersionInfo {
	public int GetSubFileVersionInfo(byte[] nsfilebuf, int bufsize, int subFileId, FILE_VersionInfo versionInfo) {
		UNS_SubFileInfo info = new UNS_SubFileInfo();
		versionInfo.result = new UNS_GetSubFileHeader().GetSubFileHeader(nsfilebuf, bufsize, subFileId, info);
		if (versionInfo.result == result.SUCCESS) {
			versionInfo.fileType = info.type;
			versionInfo.length = info.length;
			// Entry bytes 8 to 31, already known to lie within bufsize.
			versionInfo.version = result.readText(nsfilebuf, result.HEADER_SIZE + subFileId * result.ENTRY_SIZE + 8, 24);
		}
		return versionInfo.result;
	}
}
