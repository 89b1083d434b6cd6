/*
 * Process-wide on/off flags, both false until set, read and written through static accessors
 * without synchronization.
 */
package com.landicorp.liu.comm.api;

public final class Constants {
	
	private static boolean flagWriteFile = false;  
	private static boolean flagInnerTest = false;  
	
	public static boolean getFlagWriteFile() {
		return flagWriteFile;
	}
	
	public static void setFlagWriteFile(boolean x) {
		flagWriteFile = x;
	}
	
	public static boolean getFlagInnerTest() {
		return flagInnerTest;
	}
	
	public static void setFlagInnerTest(boolean x) {
		flagInnerTest = x;
	}
}
