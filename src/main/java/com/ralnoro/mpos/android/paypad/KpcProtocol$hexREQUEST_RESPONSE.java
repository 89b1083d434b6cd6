package com.ralnoro.mpos.android.paypad;

public class KpcProtocol$hexREQUEST_RESPONSE {

	/**
	 * Decimal values; in hex 8193 is 0x2001, 12289 is 0x3001 and 4097 to 4100 are 0x1001 to
	 * 0x1004.
	 */
	public static final int  MRS_DATA=8193;
	public static final int  PIN_DATA=12289;
	public static final int FPR_CAPTURE=4097;
	public static final int FPRCAPTURE_STATUS=4098;
	public static final int  FPRCAPTURE_PROPERTIES=4099;
	public static final int  FPR_CANCEL=4100;
	public static final String FAILURERESPONSE="01";

	/**
	 * The argument is not used.
	 */
	public KpcProtocol$hexREQUEST_RESPONSE(KpcProtocol protocol) {}
	
}
