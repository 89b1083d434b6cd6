/*
 * Wraps parsing helpers for an NS file format, and for device version and phase buffers, behind
 * one stateless facade. Each byte-array method creates a fresh helper and, where a result object
 * is returned, a new empty info object that the helper fills in. Each path overload first loads
 * the whole file with readFileBytes and then delegates to its byte-array twin. When the file
 * cannot be read, int-returning overloads return result.ERROR_UNS_FILE_PATH and object-returning
 * overloads return null. A static initializer loads the native library "landimposaudio" when the
 * class is first initialized.
 */
package com.landicorp.uns;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class unsUtil {
	static {
		// A load failure is only printed and not rethrown, so class initialization still succeeds
		// when the library is absent.
		try{
			System.loadLibrary("landimposaudio");
        }
        catch(UnsatisfiedLinkError ule)
        {
        	ule.printStackTrace();
        }
	}
	//检查NS文件合法性
	public int unsUtil_CheckValid(byte[] nsfilebuf, int bufsize){
		// A new helper is built on every call, and this class has no fields, so no state carries
		// over between calls.
		UNS_CheckValid checkvalid=new UNS_CheckValid();
		return checkvalid.CheckValid(nsfilebuf, bufsize);

	}
	
	public int unsUtil_CheckValid(String nsfilePath) {
		// 加载文件到内存
		byte[] buffer = null;
		buffer = readFileBytes(nsfilePath);
		// A null buffer means the file could not be opened, sized, read or closed; it is reported
		// as an error code instead of passing an empty buffer to the checker.
		if (buffer == null) {
			return result.ERROR_UNS_FILE_PATH;
		}
		// The buffer size passed on is always the full file length.
		return unsUtil_CheckValid(buffer, buffer.length);
	}
	
	
	//获取NS文件头信息
	public UNS_EntireFileInfo unsUtil_GetEntireFileHeader(byte[] nsfilebuf, int bufsize){
		UNS_GetEntireFileHeader getEntireFileHeader = new UNS_GetEntireFileHeader();
		UNS_EntireFileInfo entirefileinfo = new UNS_EntireFileInfo();
		// The helper's return value is not examined, so the info object is returned in whatever
		// state the helper left it.
		getEntireFileHeader.GetEntireFileHeader(nsfilebuf, bufsize, entirefileinfo);
		return entirefileinfo;
	}
		
	public UNS_EntireFileInfo unsUtil_GetEntireFileHeader(String nsfilePath) {
		// 加载文件到内存
		byte[] buffer = null;
		buffer = readFileBytes(nsfilePath);
		if (buffer == null) {
			// Object-returning overloads use null for an unreadable file, because they have no
			// error-code slot.
			return null;
		}
		return unsUtil_GetEntireFileHeader(buffer, buffer.length);
	}
	
	//获取子文件头信息
	public UNS_SubFileInfo unsUtil_GetSubFileHeader(byte[] nsfilebuf, int bufsize, int subfileid){
		UNS_GetSubFileHeader getSubFileHeader=new UNS_GetSubFileHeader();
		UNS_SubFileInfo subfileinfo=new UNS_SubFileInfo();
		// This follows the same fill-and-return pattern as the whole-file header, with subfileid
		// selecting the entry.
		getSubFileHeader.GetSubFileHeader(nsfilebuf, bufsize, subfileid, subfileinfo);
		return subfileinfo;
		
	}
	
	public  UNS_SubFileInfo unsUtil_GetSubFileHeader(String nsfilePath, int subfileid) {
		// 加载文件到内存
		byte[] buffer = null;
		buffer = readFileBytes(nsfilePath);
		if (buffer == null) {
			return null;
		}
		return unsUtil_GetSubFileHeader(buffer, buffer.length, subfileid);
	}
	
	//获取子文件个数
	public int unsUtil_GetSubFileCount(byte[] nsfilebuf, int bufsize){
		UNS_GetSubFileCount getSubFileCount=new UNS_GetSubFileCount();
		return getSubFileCount.GetSubFileCount(nsfilebuf, bufsize);
	}
	
	public int unsUtil_GetSubFileCount(String nsfilePath) {
		// 加载文件到内存
		byte[] buffer = null;
		buffer = readFileBytes(nsfilePath);
		if (buffer == null) {
 	    	return result.ERROR_UNS_FILE_PATH;
 	    }
		return unsUtil_GetSubFileCount(buffer, buffer.length);
	}
	
	//获取子文件版本信息
	public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(byte[] nsfilebuf, int bufsize, int subFileId){
		UNS_GetSubFileVersionInfo getSubFileVersionInfo=new UNS_GetSubFileVersionInfo();
		FILE_VersionInfo versionInfo=new FILE_VersionInfo();
		getSubFileVersionInfo.GetSubFileVersionInfo(nsfilebuf,bufsize,subFileId,versionInfo);
		return versionInfo;
	}
	
	public FILE_VersionInfo unsUtil_GetSubFileVersionInfo(String nsfilePath, int subfileid) {
		// 加载文件到内存
		byte[] buffer = null;
		buffer = readFileBytes(nsfilePath);
		if (buffer == null) {
			return null;
		}
		return unsUtil_GetSubFileVersionInfo(buffer, buffer.length, subfileid);
	}
	
	//获取本底版本信息
		public CMD_VersionInfo unsUtil_GetVersionInfo(byte[] machineVersionBuf, int bufsize){
			// The version and phase methods take a buffer that has already been obtained, so they
			// have no path overloads.
			CMD_GetVersionInfo getVersionInfo=new CMD_GetVersionInfo();
			CMD_VersionInfo versionInfo=new CMD_VersionInfo();
			getVersionInfo.GetVersionInfo(machineVersionBuf,bufsize,versionInfo);
			return versionInfo;
		}
		
		//获取驱动版本信息
		public CMD_CrtVersionInfo unsUtil_GetCrtVersionInfo(byte[] machineVersionBuf, int bufsize){
			CMD_GetCrtVersionInfo getCrtVersionInfo=new CMD_GetCrtVersionInfo();
			CMD_CrtVersionInfo versionInfo=new CMD_CrtVersionInfo();
			getCrtVersionInfo.GetCrtVersionInfo(machineVersionBuf,bufsize,versionInfo);
			return versionInfo;
		}
		
		//设备工作阶段
		public int unsUtil_GetPhaseValue(byte[] phaseBuf, int bufsize){
			CMD_GetPhaseValue getPhaseValue=new CMD_GetPhaseValue();
			return getPhaseValue.GetPhaseValue(phaseBuf, bufsize);					
		}
	/**
	 * 读取指定文件的字节。
	 * 
	 * @param path 文件路径
	 * @return 如果失败，返回null，否则返回字节数组
	 */
	private static byte[] readFileBytes(String path) {
		// The array is sized once from available(), which for a FileInputStream on a local file is
		// its remaining length, and is filled by a single read() call.
		int size = 0;
		byte[] ret = null;

		FileInputStream is = null;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException ex) {
			Log.d("unsUtil", "FileNotFoundException");
			return null;
		}
		try {
			size = is.available();
		} catch (IOException e) {
			Log.d("unsUtil", "is.available() IOException");
			// The stream is closed before returning null so that an error path does not leave the
			// descriptor open.
			try { is.close(); } catch (IOException ignored) { }
			return null;
		}
		ret = new byte[size];
		try {
			is.read(ret);
		} catch (IOException e) {
			Log.d("unsUtil", "is.read() IOException");
			try { is.close(); } catch (IOException ignored) { }
			return null;
		}
		try {
			is.close();
		} catch (IOException e) {
			Log.d("unsUtil", "is.close() IOException");
			// Even after a successful read, a failure to close discards the data and yields null.
			return null;
		}

		return ret;
	}

}
