/*
 * Holds the pay pad protocol code tables: two-character codes for USB and Bluetooth requests and
 * responses, enums that tie codes to labels, and string and integer command constants. OutputType
 * and RequestResponse each build two static maps from OutputType's constants when the enum class
 * is initialised. After that, their lookup methods turn a code string into a label or an index.
 * FailureResponseFactory uses OutputType.getOutput to fill a response's category.
 */
package com.ralnoro.mpos.android.paypad;

import java.util.HashMap;
import java.util.Map;

public class KpcProtocol {

	
		/**
		 * The strings "80" and "81" are also the OutputType codes of SUCCESS_RESPONSE and EVENTS.
		 */
		public static final String USBREQUEST = "80";
		public static final String USBRESPONSE = "81";
		public static final String BTREQUEST = "82";
		public static final String BTRESPONSE = "83";

/**
 * Each constant carries an output code, an index and a label, and toString returns the label,
 * which is what the lookup maps store.
 */
public enum OutputType {
	
	FAILURE_RESPONSE("01", 0, "FailureResponse"),
	SUCCESS_RESPONSE("80", 1, "SuccessResponse"),
REQUEST("00",2, "Request"),
EVENTS("81",3, "Events");
	String code;
	int index;
	private String label;
	/**
	 * getKey returns this stored index, not ordinal(); for the four constants shown the two agree.
	 */
	private OutputType(String code,int index, String label) {
		this.code = code;
		this.label=label;
		this.index=index;
		
	}
	public final String toString() {
		return label.toString();
	}

	/**
	 * Enum static initialisers run after every constant is built, so values() is complete here,
	 * and each code is distinct, so each put adds one entry; for example outType.get("01") is
	 * "FailureResponse".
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
	 * A null or unmapped code makes keyType.get return null, and unboxing that to int throws
	 * NullPointerException, whereas getOutput just returns null.
	 */
	public static int getKey(String code)
	{
		return keyType.get(code);
	}
	public static String getOutput(String code)
	{
		return outType.get(code);
	}
	
	
	
	
}

/**
 * Each label equals its constant's name, so toString gives the same text as name().
 */
public enum category {

			REQUEST("REQUEST"),
			RESPONSE("RESPONSE"),
			ERROR("ERROR"),
			ACKNOWLEDGEMENT("ACKNOWLEDGEMENT"),
			
			CARDEVENT("CARDEVENT"),
			PINEVENT("PINEVENT"),
			FPREVENT("FPREVENT");

			private String label;

			category(String label) {
				this.label = label;
			}

			public final String toString() {
				return label.toString();
			}

		}

/**
 * toString returns the label, for example "BtResponse" for VIHARI_BT_RESPONSE.
 */
public enum RequestResponse {

	VIHARI_USB_REQUEST("80", 0, "UsbRequest"),
	VIHARI_USB_RESPONSE("81",1,"UsbResponse"),
	VIHARI_BT_REQUEST("82",2,"BtRequest"),
	VIHARI_BT_RESPONSE("83",3,"BtResponse");
	private String label;

	RequestResponse(String code, int index, String label) {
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
	/**
	 * Because these maps hold OutputType's pairs, RequestResponse.getOutput("80") returns
	 * "SuccessResponse" and getKey("80") returns 1.
	 */
	public static Map<String, Integer> keyType = new HashMap<String, Integer>();
	static {
		for (KpcProtocol.OutputType type : KpcProtocol.OutputType.values()) {
			keyType.put(type.code, type.index);
		}
	}

	public static int getKey(String code)
	{
		return keyType.get(code);
	}
	public static String getOutput(String code)
	{
		return outType.get(code);
	}

}

/**
 * Four-character command codes in which, for each leading pair, the constant ending in FF is named
 * as that group's cancel, for example MSR_CAPTURE "2101" and MSR_CANCEL "21FF".
 */
public static class REQUEST_RESPONSE {
	public static final String  INIT="0000";
	public static final String  GET_DEVICEINFO="0001";
	public static final String  SET_DATETIME="0002";
	public static final String  GET_DATETIME="0003";
	public static final String  SET_SGTIN="0040";
	public static final String SET_BLUETOOTH_SETTING="0030";
	public static final String GET_BLUETOOTH_SETTING="0031";
	public static final String  MSR_CAPTURE="2101";
	public static final String  MSR_CANCEL="21FF";
	public static final String  NFC_READ_DATA="2201";
	public static final String  NFC_WRITE_DATA="2202";
	public static final String  NFC_KEYSTORE="2203";
	public static final String  NFC_DEFAULT_SETTINGS="2204";
	public static final String  NFC_CANCEL="22FF";
	public static final String  ICC_DL_DATA="2301";
	public static final String  ICC_RC_DATA="2302";
	public static final String  EMV_ISSUERSCRIPTS="2303";
	public static final String  EMV_STOP_TRANSACTION="2304";
	public static final String LOAD_PUBLICKEYS="2305";
	public static final String  CLEAR_PUBLICKEYS="2306";
	public static final String  FINISHED_PUBLICKEYS="2307";
	public static final String  LOAD_AIDLIST="2308";
	public static final String  CLEAR_AIDLIST="2309";
	public static final String  FINISHED_AIDLIST="230A";
	public static final String  ICC_CANCEL="23FF";
	public static final String  FPR_CAPTURE="2401";
	public static final String  FPR_IMAGE_CAPTURE="2402";
	public static final String  FPRCAPTURE_STATUS="2406";
	public static final String  FPRCAPTURE_PROPERTIES="2407";
	public static final String  FPR_CANCEL="24FF";
	public static final String  PIN_CAPTURE="2501";
	public static final String  TRANSACTION_RESPONSE="2E02";
	public static final String  PERIPHERAL_CAPTURE="2E01";
	public static final String CANCEL_ALL="2EFF";
	/**
	 * Two characters, unlike the command codes; it equals the FAILURE_RESPONSE code in
	 * KpcProtocol.OutputType.
	 */
	public static final String FAILURERESPONSE="01";
	public static final String DATE_TIME="4002";
	public static final String UPDATE_FIRMWARE="0011";
	public static final String FIRMWARE_UPDATE_MODE="0010";
	public static final String CHECK_FIRMWARE_UPDATE="0012";
	public static final String KEY_INJECTION = "0050";
	public static final String CSR_KEY_INJECTION = "0051";
	public static final String RKI_PROCESSED = "0052";
	public static final String CSR_CERT_INJECTION = "0053";
	public static final String DEV_POWER_STATUS =  "0004";
	public static final String AUTOUPDATE_DATETIME=  "0006";

	public REQUEST_RESPONSE(KpcProtocol protocol) {}
	
}

/**
 * Same-named constants differ in form from REQUEST_RESPONSE: FPR_CAPTURE is the int 4097 here but
 * the string "2401" there.
 */
public static class hexREQUEST_RESPONSE {

	public static final int  MRS_DATA=8193;
	public static final int  PIN_DATA=12289;
	public static final int FPR_CAPTURE=4097;
	public static final int FPRCAPTURE_STATUS=4098;
	public static final int  FPRCAPTURE_PROPERTIES=4099;
	public static final int  FPR_CANCEL=4100;
	public static final String FAILURERESPONSE="01";

	public hexREQUEST_RESPONSE(KpcProtocol protocol) {}
	
}
}
