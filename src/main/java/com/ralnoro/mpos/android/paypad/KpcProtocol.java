package com.ralnoro.mpos.android.paypad;

public class KpcProtocol {

	
		/**
		 * Each request code is paired with the next code up as its response, e.g. "80" and "81".
		 */
		public static final String USBREQUEST = "80";
		public static final String USBRESPONSE = "81";
		public static final String BTREQUEST = "82";
		public static final String BTRESPONSE = "83";
}
