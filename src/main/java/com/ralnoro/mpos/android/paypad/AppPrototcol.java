/*
 * Integer command IDs of the device protocol; DeviceRequestFactory switches on these after
 * ProtocolMapping.kpcToMap turns a hex command code into an ID.
 */
package com.ralnoro.mpos.android.paypad;

public class AppPrototcol {
 /**
  * Device management IDs run without gaps from 0x0000 to 0x000A.
  */
 public static final int INIT= 0x0000;
 public static final int GET_DEVICEINFO= 0x0001;
 public static final int SET_DATETIME= 0x0002;
 public static final int GET_DATETIME= 0x0003;
 public static final int SET_SGTIN=0x0004;
 public static final int UPDATE_FIRMWARE= 0x0005;
 public static final int FIRMWARE_UPDATE_MODE= 0x0006;
 public static final int DATE_TIME= 0x0007;
 public static final int SET_BLUETOOTH_SETTING= 0x0008;
 public static final int GET_BLUETOOTH_SETTING= 0x0009;
 public static final int AUTOUPDATE_DATETIME= 0x000A;
 
 /**
  * Capture and cancel IDs run from 0x0014 to 0x002C; the ICC IDs 0x002D to 0x0030 fall in the same
  * range though they are listed after the NFC block.
  */
 public static final int MSR_CAPTURE = 0x0014;
 public static final int MSR_CANCEL = 0x0015;
 public static final int PIN_CAPTURE = 0x001E;
 public static final int FPR_CAPTURE = 0x0028;
 public static final int FPRCAPTURE_STATUS = 0x0029;
 public static final int FPRCAPTURE_PROPERTIES = 0X002A;
 public static final int FPR_CANCEL = 0x002B;
 public static final int FPR_IMAGE_CAPTURE = 0x002C; 
 
 //NFC
 public static final int NFC_READ_DATA= 0x0050; //80
 public static final int NFC_WRITE_DATA= 0x0051;
 public static final int NFC_KEYSTORE= 0X0052;
 public static final int NFC_CANCEL= 0X0053;
 public static final int NFC_DEFAULT_SETTINGS= 0X0054;
 
 public static final int ICC_DL_DATA = 0x002D;
 public static final int ICC_RC_DATA = 0x002E;
 public static final int ICC_CANCEL = 0x0030;
 
 public static final int PERIPHERAL_CAPTURE = 0x0055;
 public static final int CANCEL_ALL = 0x0056;
 public static final int TRANSACTION_RESPONSE = 0x0057;
 
 public static final int EMV_ISSUERSCRIPT = 0x005C;
 public static final int EMV_STOP_TRANSACTION = 0x005D;
 public static final int EMV_FALLBACK = 0x005E;
	
 /* Serial error handling */
 public static final int FAILURECODE=0x0032;
 public static final int FAILURE = 0x0033;
 
 /**
  * Of 0x0037 to 0x003C, DeviceRequestFactory builds request objects only for
  * CHECK_FIRMWARE_UPDATE, KEY_INJECTION, CSR_KEY_INJECTION and DEV_POWER_STATUS; DeviceResponse
  * does not pass DEV_POWER_STATUS (60) on to processRequest.
  */
 public static final int CHECK_FIRMWARE_UPDATE= 0x0037;
 public static final int KEY_INJECTION= 0x0038;
 public static final int CSR_KEY_INJECTION= 0x0039;
 public static final int RKI_PROCESSED= 0x003A;
 public static final int CSR_CERT_INJECTION= 0x003B;
 public static final int DEV_POWER_STATUS= 0x003C;
 
 /**
  * Public-key and AID-list loading each use a load, clear, finished triple of consecutive IDs.
  */
 public static final int LOAD_PUBLICKEYS =0x003D;
 public static final int CLEAR_PUBLICKEYS =0x003E;
 public static final int FINISHED_PUBLICKEYS =0x003F;
 public static final int LOAD_AIDLIST =0x0040;
 public static final int CLEAR_AIDLIST =0x0041;
 public static final int FINISHED_AIDLIST =0x0042;

}
