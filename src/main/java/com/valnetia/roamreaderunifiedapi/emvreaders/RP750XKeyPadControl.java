package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;

/**
 * Builds keypad commands as hex strings and sends each one through a new session on the owning
 * manager, using the manager's timeout.
 */
final class RP750XKeyPadControl extends KeyPadControl {
	private RP750XDeviceManager manager;

	public RP750XKeyPadControl(RP750XDeviceManager manager,
			CommunicationManagerBase cm) {
		this.manager = manager;

	}

	/**
	 * Sets the keypad click frequency.
	 *
	 * @param stepInterval
	 *            time interval between each rate;
	 * @param stepCount
	 *            the total number of rates;
	 * @param handler
	 *            callback
	 */
	@Override
	public final void setClickFrequency(Integer stepInterval, Integer stepCount,
			DeviceResponseHandler handler) {

		// stepInterval and stepCount are written as four hex digits each, so both must be in
		// 0..0xFFFF. Example: interval 10 and count 3 give "FF080000000A000300".
		StringBuilder stringBuilder = new StringBuilder("FF080000");
		stringBuilder
				.append(String.format("%04X%04X00", stepInterval, stepCount));

		Command command = Command.KeyPadControl;
		LandiCommandHandler myHandler = new LandiCommandHandler(manager,
				(DeviceResponseHandler) handler);
		EmvCommandSender session = new EmvCommandSender(command,
				stringBuilder.toString(), manager.mTimeout);
		session.startSession(manager.shouldSetupConnection(), manager, myHandler);

	}

	/**
	 * Prompts for a PIN encrypted as a TDES block with the given PAN.
	 *
	 * @param language language of the prompt
	 * @param encryptedPAN - The PAN number to use
	 * @param kexNslOrOptionalData - KEX and NSL data
	 * @param denominationValue - optional data appended with its byte length; may be empty
	 * @param isWithNSL - Boolean indicating if the NSL should be appended at the end of the encrypted result
	 * @param keyIndex - the encryption key index, at most 0xFFFF
	 */
	@Override
	public final void promptPinTDESBlockWithEncryptedPAN(
			LanguageCode language,
			String adpu,
			String encryptedPAN,
			String kexNslOrOptionalData,
			String denominationValue,
			Boolean isWithNSL,
			Integer keyIndex, 
			DeviceResponseHandler handler) {

		//Validate request parameters
		if (keyIndex > 0xFFFF || TextUtils.isEmpty(adpu) || TextUtils.isEmpty(encryptedPAN) || TextUtils.isEmpty(encryptedPAN) || TextUtils.isEmpty(kexNslOrOptionalData))
		{
			// Invalid input is reported to the handler on the UI thread, and no command is sent.
			EnumMap<Parameter, Object> errorMap = new EnumMap<Parameter, Object>(Parameter.class);
			errorMap.put(Parameter.Command, Command.KeyPadControl);
			errorMap.put(Parameter.ResponseCode, ResponseCode.Error);
			errorMap.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
			this.manager.postResponseOnUiThread(handler, errorMap);

			return;
		}

		// Command layout: header, one length byte, the payload, then a trailing "00".
		StringBuilder stringBuilder = new StringBuilder("FF080008");

		String newdataPara;
		// Hex strings carry two characters per byte, so the byte count of denominationValue is
		// half its length. Example: "0123" is sent as "02" followed by "0123". When it is empty,
		// the payload ends with a fixed "0000" instead.
		if (!TextUtils.isEmpty(denominationValue)) {
			// Optional data is appended with its length in bytes
			newdataPara = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X%02X%s", language.getISO689CodeInHex(),
					adpu, encryptedPAN, kexNslOrOptionalData, (isWithNSL)?1:0, keyIndex,
					denominationValue.length() / 2, denominationValue);
		} else {
			newdataPara = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X0000", language.getISO689CodeInHex(),
					adpu, encryptedPAN, kexNslOrOptionalData, (isWithNSL)?1:0, keyIndex);
		}

		// The length byte counts payload bytes. Example: 200 hex characters give 100 bytes, sent
		// as "64". %02X fits payloads of at most 255 bytes; a longer payload prints more digits.
		int numberOfBytes = newdataPara.length() / 2;
		
		String commandString = String.format("%02X%s00", numberOfBytes, newdataPara);
		stringBuilder.append(commandString);

		Command command = Command.KeyPadControl;

		LandiCommandHandler myHandler = new LandiCommandHandler(
				this.manager, (DeviceResponseHandler) handler);

		this.setPinType(PIN_TYPE.TDES_BLOCK_PIN);
		manager.canCallCancelWait = true;
		EmvCommandSender session = new EmvCommandSender(command,
				stringBuilder.toString(), manager.mTimeout);
		session.startSession(manager.shouldSetupConnection(),
				this.manager, myHandler);

		return;
	}

	/**
	 * Prompts for a PIN encrypted with a master/session key and the given PAN.
	 *
	 * @param language language of the prompt
	 * @param encryptedPAN - The PAN number to use
	 * @param kexNslOrOptionalData - KEX and NSL data
	 * @param keyKcvAndIV - The key check value and IV
	 * @param isWithNSL - Boolean indicating if the NSL should be appended at the end of the encrypted result
	 * @param keyIndex - the encryption key index
	 */
	@Override
	public final void promptPinMasterSessionKeyWithEncryptedPAN(
			LanguageCode language,
			String encryptedPAN,
			String kexNslOrOptionalData,
			String keyKcvAndIV,
			Boolean isWithNSL,
			Integer keyIndex,
			DeviceResponseHandler handler) {

		// Same layout as the TDES request: header, length byte, payload, then "00". keyIndex is
		// written as four hex digits, so it must be at most 0xFFFF.
		StringBuilder stringBuilder = new StringBuilder("FF080009");

		String newDataPara = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", language.getISO689CodeInHex(), encryptedPAN, kexNslOrOptionalData, keyKcvAndIV, (isWithNSL)?1:0, keyIndex);
		// Two hex characters per byte, as in the TDES request.
		int numberOfBytes = newDataPara.length() / 2;
		String commandString = String.format("%02X%s00", numberOfBytes, newDataPara);

		stringBuilder.append(commandString);

		Command command = Command.KeyPadControl;

		LandiCommandHandler myHandler = new LandiCommandHandler(
				this.manager, (DeviceResponseHandler) handler);

		this.setPinType(PIN_TYPE.MASTER_SESSION_PIN);

		EmvCommandSender session = new EmvCommandSender(command,
				stringBuilder.toString(), manager.mTimeout);
		session.startSession(manager.shouldSetupConnection(),
				this.manager, myHandler);
		this.manager.canCallCancelWait = true;

		return;
	}

}
