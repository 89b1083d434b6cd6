/*
 * Turns a device reply, given as a command ID, a response-type code and a payload string, into a
 * PayPadResponse. The command ID is mapped to an internal code, which picks the response class
 * that parses the payload. The same command ID gives the request type, and the response type gives
 * the category. The class depends only on the command, so a reply in the failure category for a
 * known command is still parsed by that command's class. Codes 63 and 66, which end
 * RequestFactory's key and AID-list loads, parse as acknowledgements.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.response.Acknowledge;
import com.ralnoro.mpos.android.response.BluetoothSettings;
import com.ralnoro.mpos.android.response.CSRAcknowledge;
import com.ralnoro.mpos.android.response.CancelResponse;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.EMVIssuerScriptResult;
import com.ralnoro.mpos.android.response.FPR_Capture;
import com.ralnoro.mpos.android.response.FPR_ImageCapture;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.ICCDLResponse;
import com.ralnoro.mpos.android.response.ICCRCResponse;
import com.ralnoro.mpos.android.response.InitializeResponse;
import com.ralnoro.mpos.android.response.MsrResponse;
import com.ralnoro.mpos.android.response.NFCDefaultResponse;
import com.ralnoro.mpos.android.response.NFCKeyStoreResponse;
import com.ralnoro.mpos.android.response.NFCWriteResponse;
import com.ralnoro.mpos.android.response.NFC_Read_Response;
import com.ralnoro.mpos.android.response.PinResponse;
import com.ralnoro.mpos.android.response.RKIProcessedResponse;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

/*
 * This class knows the details of response objects.
 */

public class ResponseFactory {

	/**
	 * Static: a command code with no case below leaves no response object.
	 */
	private static IResponse currentResponse;

	/**
	 * commandID selects the response class and the request type, and responseType selects the
	 * category. The response string is passed unchanged to the chosen class's constructor.
	 */
	public static PayPadResponse getResponseObj(String commandID, String responseType, String response) {
		int map = 0;
		// If the lookup throws, map is set outside every case and no response object is attached.
		try {
			map = ProtocolMapping.kpcToMap.get(commandID);
		} catch (Exception e) {
			// -1 matches no case, so the default branch sets currentResponse to null.
			map = -1;
		}
		PayPadResponse deviceResponse = new PayPadResponse();
		switch (map) {

		case 0:
			currentResponse = new InitializeResponse(response);
			break;
		case 1:
			currentResponse = new DeviceInfoResponse(response);
			break;
		case 2:
			currentResponse = new Acknowledge(response);
			break;
		case 3:
			currentResponse = new DateTimeResponse(response);
			break;
		case 4:
		case 8:
		case 62:
		case 65:
			currentResponse = new Acknowledge(response);
			break;
		case 5:
			currentResponse = new Acknowledge(response);
			break;
		case 6:
			currentResponse = new Acknowledge(response);
			break;
		case 9:
			currentResponse = new BluetoothSettings(response);
			break;
		case 20:
			currentResponse = new MsrResponse(response);
			break;
		case 21:
		case 43:
		case 48:
		case 83:
		case 86:
			currentResponse = new CancelResponse(response);
			break;
		case 30:
			currentResponse = new PinResponse(response);
			break;
		case 40:
			currentResponse = new FPR_Capture(response);
			break;
		// Codes 40, 41 and 42 all parse into FPR_Capture.
		case 41:
			currentResponse = new FPR_Capture(response);
			break;
		case 42:
			currentResponse = new FPR_Capture(response);
			break;
		case 44:
			currentResponse = new FPR_ImageCapture(response);
			break;
		case 45:
			currentResponse = new ICCDLResponse(response);
			break;
		case 46:
			currentResponse = new ICCRCResponse(response);
			break;

		case 51:

			// Code 51 parses into FailureResponse because of its command code, whatever
			// responseType says.
			currentResponse = new FailureResponse(response);

			break;

		case 55:
			currentResponse = new Acknowledge(response);
			break;

		case 58:
			currentResponse = new RKIProcessedResponse(response);
			break;

		case 59:
			currentResponse = new CSRAcknowledge(response);
			break;

		case 63:
		case 66:
			currentResponse = new Acknowledge(response);
			break;
		case 80:
			currentResponse = new NFC_Read_Response(response);
			break;

		case 81:
			currentResponse = new NFCWriteResponse(response);
			break;

		case 82:
			currentResponse = new NFCKeyStoreResponse(response);
			break;

		case 84:

			currentResponse = new NFCDefaultResponse(response);
			break;

		case 85:
			currentResponse = new GenericDataResponse(response);
			break;

		case 92:
			currentResponse = new EMVIssuerScriptResult(response);
			break;
		default:
			currentResponse = null;
			break;

		}
		// The request type comes from the same commandID. RequestFactory.KeyListnere compares the
		// category against the success and failure output types to advance or stop a load.
		deviceResponse.setRequestType(ProtocolMapping.kpcToRequest.get(commandID));
		deviceResponse.setCategory(KpcProtocol.OutputType.outType.get(responseType));
		deviceResponse.setResponseObj(currentResponse);
		return deviceResponse;
	}

}
