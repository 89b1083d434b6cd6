/*
 * Translates between three identifiers for each request: the RequestType enum, an integer map
 * code, and a four-character kpc string. Six public static HashMaps hold these translations in
 * both directions, and a single static initializer fills them when the class is first used, so
 * callers only read them. From a RequestType, a kpc comes either from RequestToKpc directly or
 * from RequestToMap followed by MapToKpc; the opposite direction uses kpcToRequest, or kpcToMap
 * followed by MapToRequest. The tables are filled independently, and no code checks that they
 * agree, so a new request type needs entries in every table it should be reachable from.
 */
package com.ralnoro.mpos.android.utils;

import com.ralnoro.mpos.android.RequestType;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state. The JVM's class initialization populates every map before any code can
 * read one.
 */
public class ProtocolMapping {

	/**
	 * A lookup that misses returns null, and callers must handle that.
	 */
	public static Map<RequestType, String> RequestToKpc = new HashMap<RequestType, String>();
	/**
	 * Keyed by the exact kpc string. String keys compare case-sensitively, so "21ff" misses while
	 * "21FF" finds MSR_CANCEL.
	 */
	public static Map<String, RequestType> kpcToRequest = new HashMap<String, RequestType>();

	/**
	 * Map codes have no arithmetic link to kpc strings; for example, FPR_CAPTURE is 0x0028 here
	 * but "2401" as a kpc.
	 */
	public static Map<RequestType, Integer> RequestToMap = new HashMap<RequestType, Integer>();
	/**
	 * The two numberings look alike but differ. Map code 0x0004 is SET_SGTIN with kpc "0040",
	 * while kpc "0004" is DEV_POWER_STATUS at map code 0x003C, so mixing them up selects the wrong
	 * request.
	 */
	public static Map<Integer, String> MapToKpc = new HashMap<Integer, String>();

	/**
	 * A reply's kpc goes through this map and then through MapToRequest. For example, "2501" gives
	 * 0x001E, which MapToRequest turns into PIN_CAPTURE, the same result kpcToRequest gives for
	 * "2501".
	 */
	public static Map<String, Integer> kpcToMap = new HashMap<String, Integer>();
	/**
	 * Inverse of RequestToMap, plus one extra key, 0x0007, for DATE_TIME_REQUEST.
	 */
	public static Map<Integer, RequestType> MapToRequest = new HashMap<Integer, RequestType>();

	private static Map extendedMapCodes = new HashMap();//This list contains all those API which has extend request type as extension

	static {
		// Each map code must be unique in this map for MapToRequest to invert it. A second put for
		// the same RequestType silently replaces the earlier code.
		RequestToMap.put(RequestType.INIT, 0x0000);
		RequestToMap.put(RequestType.FPR_CAPTURE, 0x0028);
		RequestToMap.put(RequestType.FPR_STATE, 0x0029);
		RequestToMap.put(RequestType.FPR_PARAMS, 0x002A);
		RequestToMap.put(RequestType.FPR_IMAGE_CAPTURE, 0x002C);
		RequestToMap.put(RequestType.MSR_CAPTURE, 0x0014);
		RequestToMap.put(RequestType.MSR_CANCEL, 0x0015);
		RequestToMap.put(RequestType.FPR_CANCEL, 0x002B);
		RequestToMap.put(RequestType.NFC_CANCEL, 0x0053);
		RequestToMap.put(RequestType.CANCEL_ALL, 0x0056);
		RequestToMap.put(RequestType.ICC_CANCEL, 0x0030);
		RequestToMap.put(RequestType.PIN_CAPTURE, 0x001E);
		RequestToMap.put(RequestType.NFC_READ_REQUEST, 0x0050);
		RequestToMap.put(RequestType.NFC_KEYSTORE_REQUEST, 0x0052);
		RequestToMap.put(RequestType.NFC_WRITE_DATA, 0x0051);
		RequestToMap.put(RequestType.READ_ALL, 0x0055);
		RequestToMap.put(RequestType.NFC_DEFAULT_SETTINGS, 0x0054);
		RequestToMap.put(RequestType.EMV_ISSUERSCRIPT, 0x005C);
		RequestToMap.put(RequestType.ICC_DL_DATA, 0x002D);
		RequestToMap.put(RequestType.ICC_RC_DATA, 0x002E);
		RequestToMap.put(RequestType.EMV_STOP_TRANSACTION, 0x005D);
		RequestToMap.put(RequestType.TRANSACTION_RESPONSE, 0x0057);
		RequestToMap.put(RequestType.UPDATE_FIRMWARE, 0x0005);
		RequestToMap.put(RequestType.KEY_INJECTION, 0x0038);
		RequestToMap.put(RequestType.CHECK_FIRMWARE_UPDATE, 0x0037);
		RequestToMap.put(RequestType.CSR_KEY_INJECTION, 0x0039);
		RequestToMap.put(RequestType.CSR_CERT_INJECTION, 0x003B);
		RequestToMap.put(RequestType.RKI_PROCESSED, 0x003A);
		RequestToMap.put(RequestType.FIRMWARE_UPDATE_MODE, 0x0006);

		RequestToMap.put(RequestType.GET_DATETIME, 0x0003);
		RequestToMap.put(RequestType.SET_DATETIME, 0x0002);
		RequestToMap.put(RequestType.GET_DEVICEINFO, 0x0001);
		RequestToMap.put(RequestType.SET_SGTIN, 0x0004);
		RequestToMap.put(RequestType.SET_BLUETOOTH_SETTING, 0x0008);
		RequestToMap.put(RequestType.GET_BLUETOOTH_SETTING, 0x0009);
		RequestToMap.put(RequestType.DEV_POWER_STATUS, 0x003C);

		// These six list types take consecutive codes 0x003D to 0x0042, which MapToKpc turns into
		// the consecutive strings "2305" to "230A".
		RequestToMap.put(RequestType.LOAD_PUBLICKEYS, 0x003D);
		RequestToMap.put(RequestType.CLEAR_PUBLICKEYS, 0x003E);
		RequestToMap.put(RequestType.FINISHED_PUBLICKEYS, 0x003F);
		RequestToMap.put(RequestType.LOAD_AIDLIST, 0x0040);
		RequestToMap.put(RequestType.CLEAR_AIDLIST, 0x0041);
		RequestToMap.put(RequestType.FINISHED_AIDLIST, 0x0042);


		// Values are four-character uppercase strings, so a caller that builds a kpc itself must
		// zero-pad and use uppercase to match, for example "0011" rather than "11".
		MapToKpc.put(0x0000, "0000"); // init
		MapToKpc.put(0x0028, "2401"); // FPR_CAPTURE
		MapToKpc.put(0x002C, "2402"); // FPR_IMAGE_CAPTURE
		MapToKpc.put(0x0029, "2406"); // FPR STATE
		MapToKpc.put(0x002A, "2407"); // FP_PARAMS

		MapToKpc.put(0x0054, "2204"); // NFC get default settings

		// In these entries the first two digits are shared within a family: 21 for MSR, 22 for
		// NFC, 23 for ICC, EMV and the key and AID lists, 24 for FPR, 25 for PIN and 2E for the
		// all-device entries. Every cancel code ends in FF.
		MapToKpc.put(0x0014, "2101"); // MSR_CAPTURE
		MapToKpc.put(0x0015, "21FF"); // MSR_CANCEL
		MapToKpc.put(0x002B, "24FF"); // FPR_CANCEL
		MapToKpc.put(0x0053, "22FF"); // NFC_CANCEL
		MapToKpc.put(0x0056, "2EFF"); // CANCEL_ALL
		MapToKpc.put(0x0030, "23FF"); // ICC_CANCEL
		MapToKpc.put(0x001E, "2501"); // PIN_CAPT
		MapToKpc.put(0x0050, "2201"); // NFC_READ_REQ
		MapToKpc.put(0x0052, "2203"); // NFC_KEYSTORE_REQUEST
		MapToKpc.put(0x0051, "2202"); // NFC_WRT_REQ
		MapToKpc.put(0x0055, "2E01"); // READ_ALL
		MapToKpc.put(0x005C, "2303"); // EMV_ISSUERSCRIPT
		MapToKpc.put(0x002D, "2301"); // ICC_DL_DATA
		MapToKpc.put(0x002E, "2302"); // ICC_RC_DATA
		MapToKpc.put(0x005D, "2304"); // EMV_STOP_TRANSACTION

		MapToKpc.put(0x0007, "4002"); // DATE TIME REQUEST
		MapToKpc.put(0x0057, "2E02"); // TRANSACTION_RESPONSE

		// Trace for UPDATE_FIRMWARE: RequestToMap gives 0x0005, and this map turns 0x0005 into
		// "0011", the same string RequestToKpc stores directly.
		MapToKpc.put(0x0005, "0011"); // UPDATE_FIRMWARE
		MapToKpc.put(0x0038, "0050"); // KEY_INJECTION

		MapToKpc.put(0x0037, "0012"); // CHECK_FIRMWARE_UPDATE
		MapToKpc.put(0x0039, "0051"); // CSR_KEY_INJECTION
		MapToKpc.put(0x003B, "0053"); // CSR_CERT_INJECTION
		MapToKpc.put(0x003A, "0052"); // RKI_PROCESSED
		MapToKpc.put(0x0006, "0010"); // FIRMWARE_UPDATE_MODE
		// Map code and kpc are equal only for 0x0000 to 0x0003; from 0x0004 on they diverge.
		MapToKpc.put(0x0003, "0003"); // GET DATETIME
		MapToKpc.put(0x0002, "0002"); // SET DATETIME
		MapToKpc.put(0x0001, "0001"); // GET DEVICE INFO
		MapToKpc.put(0x0004, "0040"); // SET_SGTIN
		MapToKpc.put(0x0008, "0030"); // SET_BLUETOOTH_SETTING
		MapToKpc.put(0x0009, "0031"); // GET_BLUETOOTH_SETTING
		MapToKpc.put(0x003C, "0004"); // DEV_POWER_STATUS
		MapToKpc.put(0x003D, "2305"); // LOAD_PUBLICKEYS
		MapToKpc.put(0x003E, "2306"); // CLEAR_PUBLICKEYS
		MapToKpc.put(0x003F, "2307"); // FINISHED_PUBLICKEYS
		MapToKpc.put(0x0040, "2308"); // LOAD_AIDLIST
		MapToKpc.put(0x0041, "2309"); // CLEAR_AIDLIST
		MapToKpc.put(0x0042, "230A"); // FINISHED_AIDLIST
		MapToKpc.put(0x000A, "0006");


		// Keys are the map codes of FPR_CAPTURE, FPR_STATE and FPR_PARAMS. Because this is a raw
		// Map, the autoboxed Integers come back as Object, and a read needs a cast.
		extendedMapCodes.put(0x0028, 0x1001); // FPR_CAPTURE
		extendedMapCodes.put(0x0029, 0x1002); // FPR STATE
		extendedMapCodes.put(0x002A, 0x1003); // FP_PARAMS

		// Inverse of MapToKpc. Round trips hold for each pair present in both maps; for example,
		// 0x0015 gives "21FF", which gives back 0x0015.
		kpcToMap.put("0000", 0x0000); // init
		kpcToMap.put("2401", 0x0028); // FPR_CAPTURE
		kpcToMap.put("2402", 0x002C); // FPR_IMAGE_CAPTURE
		kpcToMap.put("2406", 0x0029); // FPR STATE
		kpcToMap.put("2407", 0x002A); // FP_PARAMS
		kpcToMap.put("2101", 0x0014); // MSR_CAPTURE
		kpcToMap.put("21FF", 0x0015); // MSR_CANCEL
		kpcToMap.put("24FF", 0x002B); // FPR_CANCEL
		kpcToMap.put("22FF", 0x0053); // NFC_CANCEL
		kpcToMap.put("2EFF", 0x0056); // CANCEL_ALL
		kpcToMap.put("23FF", 0x0030); // ICC_CANCEL
		kpcToMap.put("2501", 0x001E); // PIN_CAPT
		kpcToMap.put("2201", 0x0050); // NFC_READ_REQ
		kpcToMap.put("2203", 0x0052); // NFC_KEYSTORE_REQUEST
		kpcToMap.put("2202", 0x0051); // NFC_WRT_REQ
		kpcToMap.put("2E01", 0x0055); // READ_ALL
		kpcToMap.put("2303", 0x005C); // EMV_ISSUERSCRIPT
		// This entry sits outside its group, which has no effect because a HashMap ignores
		// insertion order.
		kpcToMap.put("2204", 0x0054); // NFC_DEFAULT_SETTINGS
		kpcToMap.put("2301", 0x002D); // ICC_DL_DATA
		kpcToMap.put("2302", 0x002E); // ICC_RC_DATA
		kpcToMap.put("2304", 0x005D); // EMV_STOP_TRANSACTION

		kpcToMap.put("4002", 0x0007); // DATE TIME REQUEST
		kpcToMap.put("2E02", 0x0057); // TRANSACTION_RESPONSE

		kpcToMap.put("0011", 0x0005); // UPDATE_FIRMWARE
		kpcToMap.put("0050", 0x0038); // KEY_INJECTION

		kpcToMap.put("0012", 0x0037); // CHECK_FIRMWARE_UPDATE
		kpcToMap.put("0051", 0x0039); // CSR_KEY_INJECTION
		kpcToMap.put("0053", 0x003B); // CSR_CERT_INJECTION
		kpcToMap.put("0052", 0x003A); // RKI_PROCESSED
		kpcToMap.put("0010", 0x0006); // FIRMWARE_UPDATE_MODE
		kpcToMap.put("0003", 0x0003); // GET DATETIME
		kpcToMap.put("0002", 0x0002); // SET DATETIME
		kpcToMap.put("0001", 0x0001); // GET DEVICE INFO
		kpcToMap.put("0040", 0x0004); // SET_SGTIN
		kpcToMap.put("0030", 0x0008); // SET_BLUETOOTH_SETTING
		kpcToMap.put("0031", 0x0009); // GET_BLUETOOTH_SETTING
		kpcToMap.put("0004", 0x003C); // DEV_POWER_STATUS

		// Keys "2305" to "230A" lead back to the consecutive codes 0x003D to 0x0042.
		kpcToMap.put("2305", 0x003D); // LOAD_PUBLICKEYS
		kpcToMap.put("2306", 0x003E); // CLEAR_PUBLICKEYS
		kpcToMap.put("2307", 0x003F); // FINISHED_PUBLICKEYS
		kpcToMap.put("2308", 0x0040); // LOAD_AIDLIST
		kpcToMap.put("2309", 0x0041); // CLEAR_AIDLIST
		kpcToMap.put("230A", 0x0042); // FINISHED_AIDLIST



		// Keys are Integer, so a lookup with a boxed int such as 0x0028 matches, while a Long or
		// Short of the same value misses, because Integer.equals accepts only Integer.
		MapToRequest.put(0x0000, RequestType.INIT);
		MapToRequest.put(0x0028, RequestType.FPR_CAPTURE);
		MapToRequest.put(0x0029, RequestType.FPR_STATE);
		MapToRequest.put(0x002A, RequestType.FPR_PARAMS);
		MapToRequest.put(0x002C, RequestType.FPR_IMAGE_CAPTURE);
		MapToRequest.put(0x0054, RequestType.NFC_DEFAULT_SETTINGS);

		MapToRequest.put(0x0014, RequestType.MSR_CAPTURE);
		MapToRequest.put(0x0015, RequestType.MSR_CANCEL);
		MapToRequest.put(0x002B, RequestType.FPR_CANCEL);
		MapToRequest.put(0x0053, RequestType.NFC_CANCEL);
		MapToRequest.put(0x0056, RequestType.CANCEL_ALL);
		MapToRequest.put(0x0030, RequestType.ICC_CANCEL);
		MapToRequest.put(0x001E, RequestType.PIN_CAPTURE);
		MapToRequest.put(0x0050, RequestType.NFC_READ_REQUEST);
		MapToRequest.put(0x0052, RequestType.NFC_KEYSTORE_REQUEST);
		MapToRequest.put(0x0051, RequestType.NFC_WRITE_DATA);
		MapToRequest.put(0x0055, RequestType.READ_ALL);
		MapToRequest.put(0x005C, RequestType.EMV_ISSUERSCRIPT);
		MapToRequest.put(0x002D, RequestType.ICC_DL_DATA);
		MapToRequest.put(0x002E, RequestType.ICC_RC_DATA);
		MapToRequest.put(0x005D, RequestType.EMV_STOP_TRANSACTION);
		MapToRequest.put(0x0007, RequestType.DATE_TIME_REQUEST);
		MapToRequest.put(0x0057, RequestType.TRANSACTION_RESPONSE);
		MapToRequest.put(0x0005, RequestType.UPDATE_FIRMWARE);
		MapToRequest.put(0x0038, RequestType.KEY_INJECTION);
		MapToRequest.put(0x0037, RequestType.CHECK_FIRMWARE_UPDATE);
		MapToRequest.put(0x0039, RequestType.CSR_KEY_INJECTION);
		MapToRequest.put(0x003B, RequestType.CSR_CERT_INJECTION);
		MapToRequest.put(0x003A, RequestType.RKI_PROCESSED);
		MapToRequest.put(0x0006, RequestType.FIRMWARE_UPDATE_MODE);

		MapToRequest.put(0x0003, RequestType.GET_DATETIME);
		MapToRequest.put(0x0002, RequestType.SET_DATETIME);
		MapToRequest.put(0x0001, RequestType.GET_DEVICEINFO);
		MapToRequest.put(0x0004, RequestType.SET_SGTIN);
		MapToRequest.put(0x0008, RequestType.SET_BLUETOOTH_SETTING);
		MapToRequest.put(0x0009, RequestType.GET_BLUETOOTH_SETTING);
		MapToRequest.put(0x003C, RequestType.DEV_POWER_STATUS);

		MapToRequest.put(0x003D, RequestType.LOAD_PUBLICKEYS);
		MapToRequest.put(0x003E, RequestType.CLEAR_PUBLICKEYS);
		MapToRequest.put(0x003F, RequestType.FINISHED_PUBLICKEYS);
		MapToRequest.put(0x0040, RequestType.LOAD_AIDLIST);
		MapToRequest.put(0x0041, RequestType.CLEAR_AIDLIST);
		MapToRequest.put(0x0042, RequestType.FINISHED_AIDLIST);

		// For every type present in both this map and RequestToMap, the direct entry equals
		// MapToKpc.get(RequestToMap.get(type)). For example, PIN_CAPTURE gives 0x001E and then
		// "2501", matching the entry below.
		RequestToKpc.put(RequestType.INIT, "0000");
		RequestToKpc.put(RequestType.FPR_CAPTURE, "2401");
		RequestToKpc.put(RequestType.FPR_IMAGE_CAPTURE, "2402");

		RequestToKpc.put(RequestType.FPR_STATE, "2406");
		RequestToKpc.put(RequestType.FPR_PARAMS, "2407");
		RequestToKpc.put(RequestType.NFC_DEFAULT_SETTINGS, "2204");
		RequestToKpc.put(RequestType.MSR_CAPTURE, "2101");
		RequestToKpc.put(RequestType.MSR_CANCEL, "21FF");
		RequestToKpc.put(RequestType.FPR_CANCEL, "24FF");
		RequestToKpc.put(RequestType.NFC_CANCEL, "22FF");
		RequestToKpc.put(RequestType.CANCEL_ALL, "2EFF");
		RequestToKpc.put(RequestType.ICC_CANCEL, "23FF");
		RequestToKpc.put(RequestType.PIN_CAPTURE, "2501");
		RequestToKpc.put(RequestType.NFC_READ_REQUEST, "2201");
		RequestToKpc.put(RequestType.NFC_KEYSTORE_REQUEST, "2203");
		RequestToKpc.put(RequestType.NFC_WRITE_DATA, "2202");
		RequestToKpc.put(RequestType.READ_ALL, "2E01");
		RequestToKpc.put(RequestType.EMV_ISSUERSCRIPT, "2303");
		RequestToKpc.put(RequestType.ICC_DL_DATA, "2301");
		RequestToKpc.put(RequestType.ICC_RC_DATA, "2302");
		RequestToKpc.put(RequestType.EMV_STOP_TRANSACTION, "2304");

		// DATE_TIME_REQUEST has no RequestToMap entry, so code that turns this type into its kpc
		// "4002" must use this map.
		RequestToKpc.put(RequestType.DATE_TIME_REQUEST, "4002");
		RequestToKpc.put(RequestType.TRANSACTION_RESPONSE, "2E02");
		RequestToKpc.put(RequestType.UPDATE_FIRMWARE, "0011");// update
		// firmware
		RequestToKpc.put(RequestType.KEY_INJECTION, "0050");
		RequestToKpc.put(RequestType.CHECK_FIRMWARE_UPDATE, "0012");
		RequestToKpc.put(RequestType.CSR_KEY_INJECTION, "0051");
		RequestToKpc.put(RequestType.CSR_CERT_INJECTION, "0053");
		RequestToKpc.put(RequestType.RKI_PROCESSED, "0052");
		RequestToKpc.put(RequestType.FIRMWARE_UPDATE_MODE, "0010");

		RequestToKpc.put(RequestType.GET_DATETIME, "0003");
		RequestToKpc.put(RequestType.SET_DATETIME, "0002");
		RequestToKpc.put(RequestType.GET_DEVICEINFO, "0001");
		RequestToKpc.put(RequestType.SET_SGTIN, "0040");
		RequestToKpc.put(RequestType.SET_BLUETOOTH_SETTING, "0030");
		RequestToKpc.put(RequestType.GET_BLUETOOTH_SETTING, "0031");
		RequestToKpc.put(RequestType.DEV_POWER_STATUS, "0004");

		RequestToKpc.put(RequestType.LOAD_PUBLICKEYS, "2305");
		RequestToKpc.put(RequestType.CLEAR_PUBLICKEYS, "2306");
		RequestToKpc.put(RequestType.FINISHED_PUBLICKEYS, "2307");
		RequestToKpc.put(RequestType.LOAD_AIDLIST, "2308");
		RequestToKpc.put(RequestType.CLEAR_AIDLIST, "2309");
		RequestToKpc.put(RequestType.FINISHED_AIDLIST, "230A");


		// A one-step lookup from a reply's kpc to its request type. It is a separate table from
		// kpcToMap and MapToRequest, so an edit to one route does not change the other.
		kpcToRequest.put("0000", RequestType.INIT);
		kpcToRequest.put("2401", RequestType.FPR_CAPTURE);
		kpcToRequest.put("2402", RequestType.FPR_IMAGE_CAPTURE);
		kpcToRequest.put("2406", RequestType.FPR_STATE);
		kpcToRequest.put("2407", RequestType.FPR_PARAMS);
		kpcToRequest.put("2101", RequestType.MSR_CAPTURE);
		kpcToRequest.put("21FF", RequestType.MSR_CANCEL);
		kpcToRequest.put("24FF", RequestType.FPR_CANCEL);
		kpcToRequest.put("22FF", RequestType.NFC_CANCEL);
		kpcToRequest.put("2EFF", RequestType.CANCEL_ALL);
		kpcToRequest.put("2204", RequestType.NFC_DEFAULT_SETTINGS);

		kpcToRequest.put("23FF", RequestType.ICC_CANCEL);
		kpcToRequest.put("2501", RequestType.PIN_CAPTURE);
		kpcToRequest.put("2201", RequestType.NFC_READ_REQUEST);
		kpcToRequest.put("2203", RequestType.NFC_KEYSTORE_REQUEST);
		kpcToRequest.put("2202", RequestType.NFC_WRITE_DATA);
		kpcToRequest.put("2E01", RequestType.READ_ALL);
		kpcToRequest.put("2303", RequestType.EMV_ISSUERSCRIPT);
		kpcToRequest.put("2301", RequestType.ICC_DL_DATA);
		kpcToRequest.put("2302", RequestType.ICC_RC_DATA);
		kpcToRequest.put("2304", RequestType.EMV_STOP_TRANSACTION);

		kpcToRequest.put("4002", RequestType.DATE_TIME_REQUEST);
		kpcToRequest.put("2E02", RequestType.TRANSACTION_RESPONSE);
		kpcToRequest.put("0011", RequestType.UPDATE_FIRMWARE);// updatefirmware
		kpcToRequest.put("0050", RequestType.KEY_INJECTION);

		kpcToRequest.put("0012", RequestType.CHECK_FIRMWARE_UPDATE);
		kpcToRequest.put("0051", RequestType.CSR_KEY_INJECTION);
		kpcToRequest.put("0053", RequestType.CSR_CERT_INJECTION);
		kpcToRequest.put("0052", RequestType.RKI_PROCESSED);
		kpcToRequest.put("0010", RequestType.FIRMWARE_UPDATE_MODE);

		kpcToRequest.put("0003", RequestType.GET_DATETIME);
		kpcToRequest.put("0002", RequestType.SET_DATETIME);
		kpcToRequest.put("0001", RequestType.GET_DEVICEINFO);
		kpcToRequest.put("0040", RequestType.SET_SGTIN);
		kpcToRequest.put("0030", RequestType.SET_BLUETOOTH_SETTING);
		kpcToRequest.put("0031", RequestType.GET_BLUETOOTH_SETTING);
		kpcToRequest.put("0004", RequestType.DEV_POWER_STATUS);

		// These kpc keys are the same strings RequestToKpc assigns to the key and AID list types.
		kpcToRequest.put("2305", RequestType.LOAD_PUBLICKEYS);
		kpcToRequest.put("2306", RequestType.CLEAR_PUBLICKEYS);
		kpcToRequest.put("2307", RequestType.LOAD_PUBLICKEYS);
		kpcToRequest.put("2308", RequestType.LOAD_AIDLIST);
		kpcToRequest.put("2309", RequestType.CLEAR_AIDLIST);
		kpcToRequest.put("230A", RequestType.LOAD_AIDLIST);
	}

}
