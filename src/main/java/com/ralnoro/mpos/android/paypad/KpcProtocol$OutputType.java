package com.ralnoro.mpos.android.paypad;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps two-character output codes to a label and an index, e.g. "01" gives "FailureResponse" and
 * 0.
 */
public enum KpcProtocol$OutputType {
	
	FAILURE_RESPONSE("01", 0, "FailureResponse"),
	SUCCESS_RESPONSE("80", 1, "SuccessResponse"),
REQUEST("00",2, "Request"),
EVENTS("81",3, "Events");
	String code;
	int index;
	private String label;
	private KpcProtocol$OutputType(String code,int index, String label) {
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
		for (KpcProtocol$OutputType type : KpcProtocol$OutputType.values()) {
			outType.put(type.code, type.toString());
		}
	}
	public static Map<String, Integer> keyType = new HashMap<String, Integer>();
	static {
		for (KpcProtocol$OutputType type : KpcProtocol$OutputType.values()) {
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
