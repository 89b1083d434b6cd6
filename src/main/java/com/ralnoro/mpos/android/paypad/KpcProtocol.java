package com.ralnoro.mpos.android.paypad;

import java.util.HashMap;
import java.util.Map;

public class KpcProtocol {

	
		/**
		 * Each request code is paired with the next code up as its response, e.g. "80" and "81".
		 */
		public static final String USBREQUEST = "80";
		public static final String USBRESPONSE = "81";
		public static final String BTREQUEST = "82";
		public static final String BTRESPONSE = "83";

/**
 * Maps two-character output codes to a label and an index, e.g. "01" gives "FailureResponse" and
 * 0.
 */
public enum OutputType {
	
	FAILURE_RESPONSE("01", 0, "FailureResponse"),
	SUCCESS_RESPONSE("80", 1, "SuccessResponse"),
REQUEST("00",2, "Request"),
EVENTS("81",3, "Events");
	String code;
	int index;
	private String label;
	private OutputType(String code,int index, String label) {
		this.code = code;
		this.label=label;
		this.index=index;
		
	}
	/**
	 * getOutput returns this label, so changing a label changes every stored category.
	 */
	public final String toString() {
		return label.toString();
	}

	/**
	 * Filled once at class initialization, one entry per constant, keyed by code.
	 */
	public static Map<String, String> outType = new HashMap<String, String>();
	static {
		for (OutputType type : OutputType.values()) {
			outType.put(type.code, type.toString());
		}
	}
	public static Map<String, Integer> keyType = new HashMap<String, Integer>();
	static {
		for (OutputType type : OutputType.values()) {
			keyType.put(type.code, type.index);
		}
	}

	/**
	 * An unknown code finds no entry, and unboxing the null throws NullPointerException.
	 */
	public static int getKey(String code)
	{
		return keyType.get(code);
	}
	/**
	 * Returns null for an unknown code.
	 */
	public static String getOutput(String code)
	{
		return outType.get(code);
	}
	
	
	
	
}
}
