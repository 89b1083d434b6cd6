/*
 * Appends timestamped text lines and writes raw byte blocks to files in a folder on external
 * storage, and reads such a file back whole. The text overloads cascade: the message-only form
 * adds the current locale time, the next adds the default file StringLog.txt, and the
 * three-argument form does the I/O. The byte overloads default to an hour-based file name and to
 * append mode. Every I/O error is swallowed silently, and readLog returns null when the file is
 * missing or unreadable.
 */
package com.landicorp.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class LogFile {
	/**
	 * Every method rebuilds its full path from the external storage root plus this folder, so
	 * nothing is cached between calls.
	 */
	private static String logFolderName = new String("LogOfSwipJar");

	static public void writeLog(String strLog) {
		Date dateTime = new Date();
		// toLocaleString formats the time according to the device locale, so timestamps differ in
		// format between devices.
		LogFile.writeLog(dateTime.toLocaleString(), strLog);
	}

	static public void writeLog(String dateTime, String strLog) {
		LogFile.writeLog("StringLog.txt", dateTime, strLog);
	}

	static public void writeLog(String strLogFile, String dateTime, String strLog) {
		File sdDir = Environment.getExternalStorageDirectory();
		File fileFolder = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(logFolderName).toString());
		File f = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(logFolderName).append(File.separator)
				.append(strLogFile).toString());
		// createNewFile runs only when the folder had to be made; otherwise FileWriter in append
		// mode creates a missing file itself.
		if (!fileFolder.exists()) {
			fileFolder.mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		FileWriter fw = null;
		try {
			fw = new FileWriter(f, true);
			// Each entry becomes one CRLF-terminated line, for example "[time] : hello\r\n".
			String strNew = new StringBuilder().append("[").append(dateTime).append("] : ").append(strLog).append("\r\n").toString();
			fw.write(strNew);
		} catch (IOException e) {
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static public void writeLog(byte[] data) {
		Date dateTime = new Date();
		// Date.getMonth is zero-based and getDay is the weekday (Sunday is 0), joined without
		// separators, so March on a Wednesday at 14h gives "byteLog2314".
		LogFile.writeLog(new StringBuilder().append("byteLog").append(dateTime.getMonth()).append(dateTime.getDay()).append(dateTime.getHours())
				.toString(), data, true);
	}

	static public void writeLog(String strLogFile, byte[] data) {
		LogFile.writeLog(strLogFile, data, true);
	}

	static public void writeLog(String strLogFile, byte[] data, boolean append) {
		File sdDir = Environment.getExternalStorageDirectory();
		File fileFolder = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(logFolderName).toString());
		File f = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(logFolderName).append(File.separator)
				.append(strLogFile).toString());
		if (!fileFolder.exists()) {
			fileFolder.mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		DataOutputStream out = null;
		try {
			// With append false, an existing file is truncated before the data is written.
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f, append)));
			out.write(data);
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	static public byte[] readLog(String strLogFile) {
		File sdDir = Environment.getExternalStorageDirectory();
		File f = new File(new StringBuilder().append(sdDir.getPath()).append(File.separator).append(logFolderName).append(File.separator)
				.append(strLogFile).toString());
		if (f.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(f);
				// The buffer is sized from the file length cast to int and filled by one read()
				// call.
				byte[] buf = new byte[(int) f.length()];
				fin.read(buf);
				return buf;
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				return null;
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {
					}
				}
			}

		}
		return null;
	}
}
