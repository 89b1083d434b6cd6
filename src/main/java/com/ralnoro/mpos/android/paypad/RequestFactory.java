/*
 * Builds the parameter string for each outgoing device command and sends it through the shared
 * BtProtocolPacket, turning internal request codes into protocol command IDs with
 * ProtocolMapping.MapToKpc. Every send first stages its payload in the static pendingParams, and
 * the resend and retry timers read that field when they fire, so a delayed send uses whatever was
 * staged last. When DevPowerManagement.devStatus is "1", a power-management command goes out first
 * and a timer sends the real request afterwards. Public-key and AID-list loads send one list entry
 * per call, from the last entry to the first, and KeyListnere sends the next entry each time the
 * device answers with success.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.CountDownTimer;

import com.ralnoro.mpos.android.FprParams;
import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IKeyListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.CAPublicKey;
import com.ralnoro.mpos.android.request.CSRCertUpdation;
import com.ralnoro.mpos.android.request.CSRKeyRequest;
import com.ralnoro.mpos.android.request.DateTimeRequest;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.EMVIssuerScript;
import com.ralnoro.mpos.android.request.FprImageRequest;
import com.ralnoro.mpos.android.request.FprRequest;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.request.ICCDLRequest;
import com.ralnoro.mpos.android.request.ICCRCRequest;
import com.ralnoro.mpos.android.request.KeyInjectorRequest;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.LoadPublicKeys;
import com.ralnoro.mpos.android.request.MsrRequest;
import com.ralnoro.mpos.android.request.NFCDefaultRequest;
import com.ralnoro.mpos.android.request.NFCKeyStoreRequest;
import com.ralnoro.mpos.android.request.NFCReadRequest;
import com.ralnoro.mpos.android.request.NFCWriteRequest;
import com.ralnoro.mpos.android.request.PinRequest;
import com.ralnoro.mpos.android.request.SGTIN_Request;
import com.ralnoro.mpos.android.request.SetBluetoothSettings;
import com.ralnoro.mpos.android.request.StopTransaction;
import com.ralnoro.mpos.android.request.TransactionResponse;
import com.ralnoro.mpos.android.request.UpdateFirmware;
import com.ralnoro.mpos.android.response.CSRKeyResponse;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.response.KeyInjectorResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.ProtocolMapping;
import com.ralnoro.mpos.android.utils.Utilities;

public class RequestFactory implements IKeyListener {

	/**
	 * Single packet sender, shared with the timer classes, which call it directly.
	 */
	static BtProtocolPacket btProtocol = BtProtocolPacket.getInstance();
	/**
	 * Payload of the most recent command. The timers send it after a delay and then reset it to
	 * empty. A request code with no case in the switch sends whatever is still held here.
	 */
	static String pendingParams = "";
	/**
	 * Timeout for the current key or AID entry. It holds either a PublicKeyTimeoutTimer or an
	 * AidListTimeoutTimer, and the retry timers start it after their delayed send. KeyListnere
	 * cancels it and sets it to null when a reply arrives.
	 */
	static CountDownTimer publicKeyTimer;
	/**
	 * Holds a PublicKeyRetryTimer or an AidListRetryTimer, depending on which load is running. It
	 * is started only when a power-management command must go first.
	 */
	private static CountDownTimer aidListTimer;
	private LoadPublicKeys publicKeysRequest;
	private LoadAIDList aidListRequest;
	/**
	 * Number of AID entries not yet sent. Since entries go from the end of the list, it is also
	 * the one-based position of the next entry.
	 */
	private int aidCount;
	/**
	 * Number of public-key entries not yet sent, counted down the same way as aidCount.
	 */
	private int publicKeyCount;
	private static RequestFactory instance;

	/**
	 * Creates one shared instance on the first call. The public constructor still allows other
	 * instances; these share the static fields but keep their own list and counters.
	 */
	public static RequestFactory getInstance() {
		if (instance == null) {
			instance = new RequestFactory();
		}

		return instance;
	}

	public RequestFactory() {
		// Creates the DeviceResponse singleton early, so it already exists when a timeout timer
		// reports through it.
		DeviceResponse.getInstance();
	}

	/**
	 * Stages the payload for requestCode from the matching request object, then either sends it or
	 * defers it behind a power-management command. The request must be of the class the case casts
	 * to; otherwise a ClassCastException is thrown before anything is staged or sent.
	 */
	@SuppressWarnings("rawtypes")
	public static void sendRequestParams(int requestCode, IRequest request) {

		switch (requestCode) {

		case 0:
		case 1:
		case 3:
		case 6:
		case 9:
			// These commands carry no parameters, so an empty payload is staged to clear any
			// earlier one.
			pendingParams = "";
			break;
		case 2:
			DateTimeRequest dateTimeRequest = (DateTimeRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(dateTimeRequest.getDtime());
			break;
		case 4:
			SGTIN_Request sgtinRequest = (SGTIN_Request) request;
			pendingParams = DataTypeConverter.stringToHexString(sgtinRequest.getsgTin());
			break;
		case 5:
			UpdateFirmware updFirmware = (UpdateFirmware) request;
			// Block number and firmware data are joined as given, with no hex conversion, unlike
			// the text fields in other cases.
			pendingParams = updFirmware.getBlockNumber() + updFirmware.getFirmwareData();
			break;
		case 8:
			SetBluetoothSettings setBluetoothSettings = (SetBluetoothSettings) request;
			pendingParams = DataTypeConverter.stringToHexString(setBluetoothSettings.getBluetoothName());
			break;
		case 20:
			MsrRequest msrRequest = (MsrRequest) request;
			// Fields are joined with "|" and the whole text is hex-encoded. For example, timeout
			// "30" and amount "100" become the text "30|100" before conversion.
			pendingParams = DataTypeConverter.stringToHexString(msrRequest.getTimeOut() + "|" + msrRequest.getAmount());
			break;
		case 21:
		case 43:
		case 48:
		case 62:
		case 65:
		case 83:
		case 86:
			pendingParams = "";
			break;
		case 30:
			PinRequest pinRequest = (PinRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(pinRequest.getPinFormart() + "|" + pinRequest.getLast4DegitPan());
			break;
		case 40:
			FprRequest fprRequest = (FprRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(fprRequest.getNoOfAttempts() + "|" + fprRequest.getTimeOut());
			break;
		case 41:
			// A fixed "00" text payload, the same one the overload without a request object stages
			// for this code.
			pendingParams = DataTypeConverter.stringToHexString("00");
			break;
		case 42:
			FprParams prParams = (FprParams) request;
			// The cast to byte keeps only the low 8 bits of getFprParams, which are sent as one
			// hex byte.
			pendingParams = DataTypeConverter.byteToHexString((byte) prParams.getFprParams());
			break;
		case 44:
			FprImageRequest fingerPrintImage = (FprImageRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(fingerPrintImage.getNoOfAttempts() + "|" + fingerPrintImage.getTimeOut());
			break;
		case 45:
			ICCDLRequest iCCDLRequest = (ICCDLRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(iCCDLRequest.getTimeOut());
			break;
		case 46:
			ICCRCRequest iCCRCRequest = (ICCRCRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(iCCRCRequest.getTimeOut());
			break;

		case 56:
			KeyInjectorRequest keyReq = (KeyInjectorRequest) request;
			// Payload is taken from the request unchanged.
			pendingParams = keyReq.getFirmwareData();
			break;

		case 57:
			CSRKeyRequest csrCertReq = (CSRKeyRequest) request;
			pendingParams = csrCertReq.getFirmwareData();
			break;
		case 59:
			CSRCertUpdation csrCertUpd = (CSRCertUpdation) request;
			// Block number and CSR data are joined as given, with no hex conversion.
			pendingParams = csrCertUpd.getBlockNo() + csrCertUpd.getCsrData();
			break;

		case 80:
			NFCReadRequest requestObject = (NFCReadRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(requestObject.getTimeOut() + "|" + requestObject.getAmount());
			break;

		case 81:
			NFCWriteRequest writeRequest = (NFCWriteRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(writeRequest.getTimeOut() + "|" + writeRequest.getNfcData());
			break;

		case 82:
			NFCKeyStoreRequest keyStoreRequest = (NFCKeyStoreRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(keyStoreRequest.getkeyIndex() + "|" + keyStoreRequest.getmNfcData());
			break;

		case 84:

			NFCDefaultRequest nfcDefaultKeysReq = (NFCDefaultRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(nfcDefaultKeysReq.getStartBlock() + "|" + nfcDefaultKeysReq.getEndBlock() + "|"
					+ nfcDefaultKeysReq.getKeyStore());
			break;

		case 85:

			GenericDataRequest genericDataRequest = (GenericDataRequest) request;
			pendingParams = DataTypeConverter.stringToHexString(genericDataRequest.getTimeOut() + "|" + genericDataRequest.getAmount());
			break;

		case 87:
			TransactionResponse transactionResponse = (TransactionResponse) request;
			pendingParams = DataTypeConverter.stringToHexString(transactionResponse.getAuthenticationCode() + "|"
					+ transactionResponse.getResponseCode() + "|" + transactionResponse.getResponseMessage());
			break;

		case 93:
			StopTransaction stopTransaction = (StopTransaction) request;
			pendingParams = DataTypeConverter.stringToHexString(stopTransaction.getStopTransaction());
			break;

		case 92:

			EMVIssuerScript emvIssuerScript = (EMVIssuerScript) request;

			pendingParams = "";
			// Each EMV field is included only when its string does not start with "null". Fields
			// that are present are appended in this fixed order: tag 89, script 71, script 72, tag
			// 8A, tag 91.
			if (!emvIssuerScript.getAuthorizationCode().startsWith("null")) {
				// Tag 89 is followed by a length counted in characters, then by the hex-encoded
				// text. For example, a six-character code gives 89, then length byte 06, then the
				// encoded code.
				pendingParams = pendingParams + "89" + DataTypeConverter.byteArrayToHexString(encodeLength(emvIssuerScript.getAuthorizationCode().length()))
						+ DataTypeConverter.stringToHexString(emvIssuerScript.getAuthorizationCode());
			}
			// Issuer scripts are appended unchanged, with no tag or length added here.
			if (!emvIssuerScript.getIssuerScript71().startsWith("null")) {
				pendingParams = pendingParams + emvIssuerScript.getIssuerScript71();
			}

			if (!emvIssuerScript.getIssuerScript72().startsWith("null")) {
				pendingParams = pendingParams + emvIssuerScript.getIssuerScript72();
			}
			if (!emvIssuerScript.getAuthorizationResponseCode().startsWith("null")) {
				pendingParams = pendingParams + "8A"
						+ DataTypeConverter.byteArrayToHexString(encodeLength(emvIssuerScript.getAuthorizationResponseCode().length()))
						+ DataTypeConverter.stringToHexString(emvIssuerScript.getAuthorizationResponseCode());
			}
			if (!emvIssuerScript.getIssuerAuthenticationData().startsWith("null")) {
				// This value is already hex, so its byte length is half its string length. For
				// example, a 16-character value gives 91, then length byte 08, then the value
				// unchanged.
				pendingParams = pendingParams + "91"
						+ DataTypeConverter.byteArrayToHexString(encodeLength(emvIssuerScript.getIssuerAuthenticationData().length() / 2))
						+ emvIssuerScript.getIssuerAuthenticationData();
			}
			break;
		// Unlisted codes leave pendingParams as it was, so they send the previous payload again.
		default:
			break;
		}

		// send Dev status
		CountDownTimer cdt = new RequestResendTimer(500, 500, requestCode);

		// When the device status is "1", the power-management command (code 60) is sent first. The
		// resend timer then sends this request 500 ms later, reading it from pendingParams. The
		// status is reset to "0" so the next request goes out directly. The timer is created on
		// every call but is only started here.
		if (DevPowerManagement.devStatus.equalsIgnoreCase("1")) {
			DevPowerManagement.devStatus = "0";
			cdt.start();
			btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(60), DataTypeConverter.stringToHexString("1"));

		} else {
			btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), pendingParams);
		}

	}

	// Length of a TLV value: one byte, or two bytes above 128
	private static byte[] encodeLength(int l) {
		byte[] cL;
		// For example, 200 gives the two bytes 0x00 0xC8, 300 gives 0x01 0x2C, and 128 gives the
		// single byte 0x80. Only the low 16 bits are kept.
		if (l > 128) {
			cL = new byte[2];
			cL[0] = (byte) (l >> 8);
			cL[1] = (byte) l;
		} else {
			cL = new byte[1];
			cL[0] = (byte) l;
		}
		return cL;

	}

	/**
	 * Sends requestCode without a request object. Only code 41 stages its own payload; any other
	 * code sends the pendingParams left by the previous send.
	 */
	public static void sendRequestParams(int requestCode) {
		switch (requestCode) {
		case 41:
			pendingParams = DataTypeConverter.stringToHexString("00");
			break;
		default:
			break;
		}

		btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), pendingParams);
	}

	/**
	 * Stages the payload the same way as sendRequestParams, but sends it through the packet
	 * sender's response path. Codes other than 10, 56 and 57 send the previous pendingParams
	 * again.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void sendResponseParams(int requestCode, IResponse response) {
		switch (requestCode) {
		case 10:
			DateTimeResponse dateTimeResponse = (DateTimeResponse) response;
			pendingParams = DataTypeConverter.stringToHexString(dateTimeResponse.getDatetimeResponse());
			break;

		case 56:

			KeyInjectorResponse keyInjectorResponse = (KeyInjectorResponse) response;
			// Block number and remote key are joined as given, with no hex conversion.
			pendingParams = keyInjectorResponse.getBlockNum() + keyInjectorResponse.getRemoteKey();
			break;
		case 57:

			CSRKeyResponse csrKeyResponse = (CSRKeyResponse) response;
			pendingParams = csrKeyResponse.getBlockNum() + csrKeyResponse.getRemoteKey();
			break;
		default:
			break;
		}

		btProtocol.sendResponseParams(ProtocolMapping.MapToKpc.get(requestCode), pendingParams);

	}

	/**
	 * Starts a public-key load (61) or an AID-list load (64). It stores the list and its size,
	 * then sends the last entry. The remaining entries go out one by one from KeyListnere on each
	 * success reply. Other codes do nothing.
	 */
	public void sendKeyRequest(int requestCode, IRequest request) {
		switch (requestCode) {
		case 61:
			publicKeysRequest = (LoadPublicKeys) request;
			publicKeyCount = publicKeysRequest.getList().size();
			sendPublicKeyRequest(requestCode);
			break;
		case 64:
			aidListRequest = (LoadAIDList) request;
			aidCount = aidListRequest.getList().size();
			sendAidListRequest(requestCode);
			break;
		default:
			break;
		}

	}

	/**
	 * Sends one public-key entry, or the end command (code 63) when none are left. For example,
	 * with three keys, successive calls send entries 2, 1 and 0, and the fourth call sends code
	 * 63. An empty list sends code 63 at once.
	 */
	private void sendPublicKeyRequest(int requestCode) {
		if (Utilities.usb_bt) {
			// A new timeout timer is created on every call, replacing the one KeyListnere
			// cancelled. It is started only after a direct send, or by the retry timer.
			publicKeyTimer = new PublicKeyTimeoutTimer(this, 1500, 1500);
		}
		if (publicKeyCount > 0) {
			CAPublicKey publicKey = (CAPublicKey) publicKeysRequest.getList().get(publicKeyCount - 1);
			// RID, index, exponent and modulus are joined with a hex-encoded "|" between them. The
			// four values themselves are appended unchanged.
			pendingParams = publicKey.getRID() + DataTypeConverter.stringToHexString("|") + publicKey.getIndex()
					+ DataTypeConverter.stringToHexString("|") + publicKey.getExponent() + DataTypeConverter.stringToHexString("|")
					+ publicKey.getModulus();

			if (Utilities.usb_bt) {
				aidListTimer = new PublicKeyRetryTimer(this, 1000, 1000, requestCode);
			}
			/**
			 * If the device status is set, a power management command is sent
			 * first and the retry timer sends the request afterwards.
			 */
			if (DevPowerManagement.devStatus.equalsIgnoreCase("1")) {
				DevPowerManagement.devStatus = "0";
				if (Utilities.usb_bt) {
					// The retry timer is started only when usb_bt is set. It sends pendingParams
					// one second later and then starts publicKeyTimer.
					aidListTimer.start();
				}
				btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(60), DataTypeConverter.stringToHexString("1"));
			} else {
				btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), pendingParams);
				if (Utilities.usb_bt) {
					publicKeyTimer.start();
				}
			}
			// The count goes down on both branches, because the entry is sent either now or by the
			// retry timer.
			publicKeyCount--;
		} else if (publicKeyCount == 0) {
			// Code 63 with an empty payload marks the end of the load.
			btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(63), "");
		}
	}

	/**
	 * Same scheme as sendPublicKeyRequest, applied to AID entries and ending with code 66. Its
	 * timeout and retry timers go into the same two static fields, so only one load can be tracked
	 * at a time.
	 */
	private void sendAidListRequest(int requestCode) {
		if (Utilities.usb_bt) {
			publicKeyTimer = new AidListTimeoutTimer(this, 1500, 1500);
		}
		if (aidCount > 0) {
			AIDParameters aidParam = (AIDParameters) aidListRequest.getList().get(aidCount - 1);
			// Six fields are joined with a hex-encoded "|": RID, PIX, terminal app version, lowest
			// ICC app version, priority index and selection flag. Each is appended unchanged.
			pendingParams = aidParam.getRID() + DataTypeConverter.stringToHexString("|") + aidParam.getPIX() + DataTypeConverter.stringToHexString("|")
					+ aidParam.getTerminalAppVersion() + DataTypeConverter.stringToHexString("|") + aidParam.getLowestICCAppVersion()
					+ DataTypeConverter.stringToHexString("|") + aidParam.getPriorityIndex() + DataTypeConverter.stringToHexString("|")
					+ aidParam.getAppSelectionFlag();

			if (Utilities.usb_bt) {
				aidListTimer = new AidListRetryTimer(this, 1000, 1000, requestCode);
			}
			/**
			 * If the device status is set, a power management command is sent
			 * first and the retry timer sends the request afterwards.
			 */
			if (DevPowerManagement.devStatus.equalsIgnoreCase("1")) {
				DevPowerManagement.devStatus = "0";
				if (Utilities.usb_bt) {
					aidListTimer.start();
				}
				btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(60), DataTypeConverter.stringToHexString("1"));
			} else {
				btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(requestCode), pendingParams);
				if (Utilities.usb_bt) {
					publicKeyTimer.start();
				}
			}

			aidCount--;
		}

		else if (aidCount == 0) {
			btProtocol.sendRequestParams(ProtocolMapping.MapToKpc.get(66), "");
		}
	}

	/**
	 * Drives the loads from device replies. A success reply for LOAD_PUBLICKEYS or LOAD_AIDLIST
	 * cancels the running timeout and sends the next entry, so entries go out one at a time. A
	 * failure reply only cancels the timeout, and nothing here sends the rest of the list. Other
	 * categories are ignored.
	 */
	public void KeyListnere(PayPadResponse payPadResponse) {
		if (payPadResponse.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.SUCCESS_RESPONSE.toString())) {
			if (payPadResponse.getRequestType() == RequestType.LOAD_PUBLICKEYS) {
				if (publicKeyTimer != null) {
					publicKeyTimer.cancel();
					publicKeyTimer = null;
				}
				// RequestToMap turns the reply's request type back into the code used for the next
				// send.
				sendPublicKeyRequest(ProtocolMapping.RequestToMap.get(payPadResponse.getRequestType()));
			} else if (payPadResponse.getRequestType() == RequestType.LOAD_AIDLIST) {
				if (publicKeyTimer != null) {
					publicKeyTimer.cancel();
					publicKeyTimer = null;
				}
				sendAidListRequest(ProtocolMapping.RequestToMap.get(payPadResponse.getRequestType()));
			}
		} else if (payPadResponse.getCategory().equalsIgnoreCase(KpcProtocol.OutputType.FAILURE_RESPONSE.toString())) {
			if (publicKeyTimer != null) {
				publicKeyTimer.cancel();
				publicKeyTimer = null;
			}
		}

	}
}
