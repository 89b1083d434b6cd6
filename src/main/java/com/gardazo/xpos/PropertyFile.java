/*
 * Keeps key=value lines in a file under the external storage root, creating the file on
 * construction if it is absent. putValue appends, so repeated keys pile up, and getValue scans
 * every line keeping the last match, so the latest put wins. Static helpers overwrite and read a
 * two-line pair in any given File.
 */
package com.gardazo.xpos;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class PropertyFile {
	private File file;

	public PropertyFile(String filename) {
		file = new File(Environment.getExternalStorageDirectory(), filename);

		try {
			if (!file.exists())
				file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with only str[0] and str[1]; an array shorter than two throws an
	 * uncaught exception.
	 */
	public static void writeLines(File file, String str[]) {
		if (file == null || str == null)
			return;
		try {
			PrintWriter printWriter = new PrintWriter(file);
			printWriter.println(str[0]);
			printWriter.println(str[1]);
			printWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" when the key is absent or the file cannot be read.
	 */
	public String getValue(String key) {
		String value = "";
		BufferedReader bf = null;
		try {
			FileInputStream fileinputStream = new FileInputStream(file);
			bf = new BufferedReader(new InputStreamReader(
					fileinputStream));
			String str;
			while ((str = bf.readLine()) != null) {
				// The limit of 2 keeps any further '=' inside the value; a matching line without
				// '=' throws, and the scan stops with the value found so far.
				String[] s = str.split("=", 2);
				if (s[0].equals(key))
					value = s[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return value;
	}

	public void putValue(String key, String value) {
		try {
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(file, true));
			printWriter.println(key + "=" + value);
			printWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless both of the first two lines exist.
	 */
	public static String[] readLinePair(File file) {
		if (file == null)
			return null;
		String[] stringPair = null;
		FileInputStream fileinputStream;
		try {
			fileinputStream = new FileInputStream(file);
			BufferedReader bf = new BufferedReader(new InputStreamReader(
					fileinputStream));
			String line1 = bf.readLine();
			String line2 = bf.readLine();
			if (line1 != null && line2 != null)
				stringPair = new String[] { line1, line2 };
			bf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringPair;
	}
}
