package com.ralnoro.mpos.android.paypad;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the label is stored; code and index are dropped.
 */
public enum KpcProtocol$RequestResponse {

	VIHARI_USB_REQUEST("80", 0, "UsbRequest"),
	VIHARI_USB_RESPONSE("81",1,"UsbResponse"),
	VIHARI_BT_REQUEST("82",2,"BtRequest"),
	VIHARI_BT_RESPONSE("83",3,"BtResponse");
	private String label;

	KpcProtocol$RequestResponse(String code, int index, String label) {
		this.label = label;
	}

	public final String toString() {
		return label.toString();
	}

	// Both maps are filled from the output types
	public static Map<String, String> outType = new HashMap<String, String>();
	static {
		for (KpcProtocol.OutputType type : KpcProtocol.OutputType.values()) {
			outType.put(type.code, type.toString());
		}
	}
	public static Map<String, Integer> keyType = new HashMap<String, Integer>();
	static {
		for (KpcProtocol.OutputType type : KpcProtocol.OutputType.values()) {
			keyType.put(type.code, type.index);
		}
	}

	/**
	 * Keys are OutputType codes, so getKey("80") returns 1, and a code with no entry throws
	 * NullPointerException on unboxing.
	 */
	public static int getKey(String code)
	{
		return keyType.get(code);
	}
	/**
	 * Returns null for "82" and "83", which are not OutputType codes.
	 */
	public static String getOutput(String code)
	{
		return outType.get(code);
	}

}
