/*
 * Holds process-wide static values: integer constants, string keys, connection flags, a shared
 * UsbSerialPort and the library version. Any code can read or change the public fields, and
 * LogUtils places getLibVersion's result in every log line it writes.
 */
package com.ralnoro.mpos.android.utils;

import com.ralnoro.android.usbserial.driver.UsbSerialPort;

public class Utilities {

	public static final int BT_PAIR_REQUEST = 1;
	public static final int SITE_PHOTO_REQUEST = 2;
	public static final int GROUP_PHOTO_REQUEST = 3;
	public static final int INSTALL_KEYCHAIN_CODE = 4;
	public static final int INSTALL_CSRKEY_CODE = 5;
	public static final String BT_MAC_KEY = "MAC";
	public final static String BT_ADPTER = "BT_ADPTER";
	public final static String BT_DEVICE = "BT_DEVICE";
        /**
         * Private and never reassigned here, so its value can be read only through getLibVersion.
         */
        private static String libVersion="1.0.00.024";


	public static boolean usb_bt = true;

	public static boolean mPermission = false;
	public static UsbSerialPort dPort;
	public static boolean UsborBtConnected=false;
	public static boolean infiniteLoop = false;

	public static  String getLibVersion(){
		return libVersion;
	}


}
