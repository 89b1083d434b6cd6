/*
 * Copies logcat lines that contain a given tag into a new log file under a given directory. The
 * constructor opens that file and fixes the command. run() starts the logcat process and reads its
 * output line by line, prefixing each kept line with a timestamp. When reading ends it releases
 * the process, reader and file, and another thread can end the loop early with requestStop().
 */
package com.landicorp.liu.comm.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

final class LogcatCaptureThread extends Thread {
	private Process process;
	private BufferedReader reader = null;
	/**
	 * Read by the capture loop and written by requestStop() from another thread, hence volatile.
	 */
	private volatile boolean running = true;
	private String[] command = null;
	private String filterTag;
	private FileOutputStream logStream = null;
	
	public LogcatCaptureThread(LogcatHelper logcater_instance, String tag, String path) {
		filterTag = tag;
		
		try {
			// If the file cannot be created, the error is printed and logStream stays null; run()
			// then still reads logcat but writes nothing.
			logStream = new FileOutputStream(new File(path, "logcat-" + DateUtil.getFileName() + ".log"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// No shell runs the command, so logcat gets its arguments as a list and run() keeps the
		// lines with the tag.
		command = new String[] {"logcat", "*:*"};
	}

	public final void requestStop() {
		running = false;
	}
	
	@Override
	public final void run() {
		try {
			process = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			
			String line = null;
			
			// readLine() blocks, so a stop request takes effect only when the next line arrives or
			// the stream ends; the check inside the loop drops the line read after a stop.
			while (running && (line = reader.readLine()) != null) {
				if (!running) {
					break;
				}

				if (line.length() == 0) {
					continue;
				}
				
				if (logStream != null && line.contains(filterTag)) {
					logStream.write((DateUtil.getDateEN() + "  " + line + "\n").getBytes());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (process != null) {
				process.destroy();
				process = null;
			}
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (logStream != null) {
				try {
					logStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				logStream = null;
			}
		}
	}
}
