/*
 * Reads one entry of the sub-file table and the 16-byte type text at the start of the sub-file it
 * points to.
 */
package com.landicorp.uns;

/**
 * 读取第subfileid个子文件表项(128+32*id)：0-3字节偏移，4-7字节长度(小端)
 */
public class UNS_GetSubFileHeader {
	public int GetSubFileHeader(byte[] nsfilebuf, int bufsize, int subfileid, UNS_SubFileInfo info) {
		int count = new UNS_GetSubFileCount().GetSubFileCount(nsfilebuf, bufsize);
		int entry = result.HEADER_SIZE + subfileid * result.ENTRY_SIZE;
		// Id 2 gives entry 192, so bufsize must reach 224; an invalid count of -2 rejects every
		// id.
		if (subfileid < 0 || subfileid >= count || entry + result.ENTRY_SIZE > bufsize) {
			info.result = result.ERROR_UNS_SUBFILE_ID;
			return info.result;
		}
		info.offset = result.readInt(nsfilebuf, entry);
		info.length = result.readInt(nsfilebuf, entry + 4);
		// A length of at least 16 keeps the type text inside the sub-file; comparing offset to
		// bufsize-length avoids int overflow.
		if (info.offset < 0 || info.length < 16 || info.offset > bufsize - info.length) {
			info.result = result.ERROR_UNS_FILE_SIZE;
			return info.result;
		}
		info.type = result.readText(nsfilebuf, info.offset, 16);
		info.result = result.SUCCESS;
		return info.result;
	}
}
