package com.ralnoro.mpos.android.paypad;

/**
 * Four-character hex command codes, grouped by their first two characters: 00 device, 21 MSR, 22
 * NFC, 23 ICC and EMV, 24 FPR, 25 PIN, 2E transaction.
 */
public class KpcProtocol$REQUEST_RESPONSE {
	public static final String  INIT="0000";
	public static final String  GET_DEVICEINFO="0001";
	public static final String  SET_DATETIME="0002";
	public static final String  GET_DATETIME="0003";
	public static final String  SET_SGTIN="0040";
	public static final String SET_BLUETOOTH_SETTING="0030";
	public static final String GET_BLUETOOTH_SETTING="0031";
	public static final String  MSR_CAPTURE="2101";
	/**
	 * Each group's cancel code ends in "FF": 21FF, 22FF, 23FF, 24FF and 2EFF.
	 */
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

	/**
	 * The argument is not used.
	 */
	public KpcProtocol$REQUEST_RESPONSE(KpcProtocol protocol) {}
	
}
