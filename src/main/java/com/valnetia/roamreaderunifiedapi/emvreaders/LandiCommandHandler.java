/*
 * Routes the results of one reader command back to the caller's DeviceResponseHandler. Timeout,
 * success and failure callbacks clear the reader's cancel-wait flag and build an EnumMap of
 * Parameter values. They then either post that map on the UI thread and drop the handler, or pass
 * the same handler on to a follow-up request for encrypted data status or the next contactless AID
 * batch. When built with a command and extra params, the handler merges that command and those
 * params back into an EncryptedDataStatus result. It also holds static hex helpers that are used
 * elsewhere, for example by the connection handler's logging.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

class LandiCommandHandler implements EmvResultCallback{
	
	private LandiReader reader;
    /**
     * Set to null once a final response has been posted, so later callbacks on this instance pass
     * null to the reader's post methods.
     */
    private DeviceResponseHandler responseHandler;
    /**
     * The command that started the chain; in EncryptedDataStatus results it replaces the Command
     * entry so the caller sees its own request.
     */
    private Command command;
    /**
     * Params gathered before the follow-up request, merged into EncryptedDataStatus results; null
     * when there are none.
     */
    private EnumMap extraParams = null;

    @Override
    public final void onCommandSent(Command command, String message)
    {
    	LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onCaseSent::Command::" + command.toString() + "::message::" + message);
    	// Progress prompts are shown only while a handler is still attached; after a final
    	// response nothing is posted.
    	if(responseHandler != null)
    	{
    		// Each command maps to the prompt the user needs next (insert, remove or swipe a
    		// card), with a generic waiting message for any other command.
    		switch(command)
    		{
	    		case EMVStartTransaction:
	    			reader.postProgressOnUiThread(responseHandler, ProgressMessage.PleaseInsertCard, " Command " + command.toString() + " sent. Please Insert Card after beep.");
	    			break;
	    		case EMVTransactionStop:
	    			reader.postProgressOnUiThread(responseHandler, ProgressMessage.PleaseRemoveCard, " Command " + command.toString() + " sent. Please remove Card after beep.");
	    			break;
    		case WaitForMagneticCardSwipe:
	    			reader.postProgressOnUiThread(responseHandler, ProgressMessage.WaitingforCardSwipe, " Command " + command.toString() + " sent. Please swipe the card.");
	    			break;
	    		default:
	    			reader.postProgressOnUiThread(responseHandler, ProgressMessage.CommandSent, " Command " + command.toString() + " sent. Waiting for response.");
	    			break;
    		}

    	}
    }
    
	@Override
	public final void onTimeout(Command command, String message)
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onCaseTimeout::Command::" + command.toString() + "::message::" + message);
		// The command has ended, so the cancel-wait flag is cleared here as in onSuccess and
		// onFailure, and the timeout is reported as ReaderTimeout.
		reader.canCallCancelWait = false;
		EnumMap params = new EnumMap<>(Parameter.class);
		params.put(Parameter.Command, command);
		params.put(Parameter.ResponseCode, ResponseCode.Error);
		params.put(Parameter.ErrorCode, ErrorCode.ReaderTimeout);
		reader.postResponseOnUiThread(responseHandler, params);
		responseHandler = null;
	}

	@Override
	public final void onProgress(Command command, ProgressMessage progressMessage, String message)
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onToast::Command::" + command.toString() + "::message::" + message);
		reader.postProgressOnUiThread(responseHandler, progressMessage, message);
	}

	@Override
	public final void onSuccess(Command command, byte[] response)
	{
		// The response is hex-encoded only when logging is on, so the conversion costs nothing
		// otherwise.
		if(LogUtils.isEnabled()){
			if (response != null && 0 < response.length)
			{
				LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString() + "::message::" + bytesToHex(response));
			}
			else{
				LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onSuccess::Command::" + command.toString());
			}
		}
		reader.canCallCancelWait = false;
		reader.setLastSuccessfulInteractionTimestamp();
		
		EnumMap params = new EnumMap<>(Parameter.class);
		params.put(Parameter.Command, command);
		params.put(Parameter.ResponseCode, ResponseCode.Success);

		switch (command)
		{
			case EMVStartTransaction:
			case EMVFinalApplicationSelection:
				// The response is parsed against the DOL lists stored on the reader, and the
				// resulting ResponseType decides whether the encrypted-track step runs.
				params.putAll(reader.parseResponse(command, reader.amountDOL, reader.responseDOL, reader.onlineDOL, reader.contactlessResponseDOL, reader.contactlessOnlineDOL, response));
				if (params.containsKey(Parameter.ResponseType))
				{
					switch ((ResponseType) params.get(Parameter.ResponseType))
					{
						case MAGNETIC_CARD_DATA:
						case CONTACT_RESPONSE_DOL:
						case CONTACT_ONLINE_DOL:
							handleResponse(command, params);
							break;
						case CONTACTLESS_RESPONSE_DOL:
						case CONTACTLESS_ONLINE_DOL:
							// A contactless result first tells the caller a tap was seen, then
							// takes the same encrypted-data path as contact and swipe results.
							reader.postProgressOnUiThread(responseHandler, ProgressMessage.TapDetected, null);
							handleResponse(command, params);
							break;
						// Other response types are final as parsed and skip the encrypted-data
						// step.
						default:
							reader.postResponseOnUiThread(responseHandler, params);
							responseHandler = null;
							break;
					}
				}
				else
				{
					reader.postResponseOnUiThread(responseHandler, params);
					responseHandler = null;
				}
				break;
			case EMVTransactionData:
			case EMVCompleteTransaction:
				// Transaction data and completion always go through handleResponse, whatever
				// ResponseType the parse produced.
				params.putAll(reader.parseResponse(command, reader.amountDOL, reader.responseDOL, reader.onlineDOL, reader.contactlessResponseDOL, reader.contactlessOnlineDOL, response));
				handleResponse(command, params);
				break;
			case WaitForMagneticCardSwipe:
				params.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
				params.putAll(reader.parseReadMagneticCardDataCommandResponse(response));
				// For DeviceType.RP100x the swipe result is final: any encrypted track gets a
				// packed copy and the caller receives it immediately.
				if(reader.getType() == DeviceType.RP100x)
				{
					if (reader.hasEncryptedTrackData(params))
						reader.addPackedEncryptedTrack(params);
					reader.postResponseOnUiThread(responseHandler, params);
					responseHandler = null;
				}
				else
				{
					// Other readers deliver the encrypted track data through a separate command
					reader.postProgressOnUiThread(responseHandler, ProgressMessage.SwipeDetected, "Card swipe detected. Sending encrypted data status command...");
					// The handler is passed on and not cleared, because no response has been
					// posted to it yet.
					reader.requestEncryptedDataStatus(command, params, responseHandler);
				}
				break;
			case RawCommand:
				if (response != null && 0 < response.length)
				{
					// A null or empty response leaves RawResponse out, but the caller still
					// receives Success.
					params.put(Parameter.RawResponse, bytesToHex(response));
				}
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case ReadVersion:
				// Version info is cached on the reader and also returned in this response.
				reader.cachedVersionInfo = reader.parseReaderVersionInfo(response);
				params.putAll(reader.cachedVersionInfo);
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case EncryptedDataStatus:
				// The Command entry reports the command that started the chain instead of
				// EncryptedDataStatus.
				params.put(Parameter.Command, this.command);
				if(extraParams != null)
					params.putAll(extraParams);
				// Order matters: the extra params go in first, so parsed status fields overwrite
				// any entries with the same key.
				params.putAll(reader.parseEncryptedDataStatusCommandResponse(response));
				// The stored card data lets handleResponse fill KSN and EncryptedTrack for later
				// results that carry no track of their own.
				reader.encryptedCardData = reader.createEncryptedCardData(params);
				if (reader.hasEncryptedTrackData(params))
					reader.addPackedEncryptedTrack(params);
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case ReadCapabilities:
				reader.cachedCapabilities = reader.parseReaderCapabilities(response);
				params.putAll(reader.cachedCapabilities);
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case RetrieveKSN:
				params.put(Parameter.KSN, bytesToHex(response));
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case KeyPadControl:
				// The PIN type set on the reader picks the parser: a TDES block PIN is parsed with
				// its KSN, and a master-session PIN as a plain block. With no keypad control, or
				// any other type, only Command and ResponseCode are returned.
				if (reader.getKeypadControl() != null && reader.getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.TDES_BLOCK_PIN)
				{
					params.putAll(reader.parsePinBlockWithKsn(bytesToHex(response)));
				}
				if (reader.getKeypadControl() != null && reader.getKeypadControl().getPinType() == KeyPadControl.PIN_TYPE.MASTER_SESSION_PIN)
				{
					params.putAll(reader.parsePinBlock(bytesToHex(response)));
				}
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case BatteryInfo:
				params.put(Parameter.BatteryLevel, HexUtils.byteArrayToInt(response));
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case DeviceStatistics:
				params.putAll(reader.parseDeviceStatistics(response));
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			case SubmitContactlessAIDsList:
				// AIDs are sent in batches; while batches remain, the next one is submitted with
				// the same handler and nothing is posted, so the caller gets a single response
				// after the last batch.
				if(reader.hasPendingContactlessAids())
					reader.submitNextContactlessAidBatch(responseHandler);
				else
				{
					reader.postResponseOnUiThread(responseHandler, params);
					responseHandler = null;
				}
				break;
            default:
            	reader.postResponseOnUiThread(responseHandler, params);
            	responseHandler = null;
            	break;
		}
	}

	@Override
	public final void onFailure(Command command, ErrorCode errorCode, String message, byte[] errorResponse)
	{
		if(LogUtils.isEnabled()){
			if(errorResponse != null && 0 < errorResponse.length)
			{
				LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message + "::response::" + bytesToHex(errorResponse));
			}
			else{
				LogUtils.write(LandiReader.LOG_TAG, "LandiCommandHandler::onError::Command::" + command.toString() + "::errorCode::" + errorCode + "::message::" + message );
			}
		}
		reader.canCallCancelWait = false;
		reader.setLastSuccessfulInteractionTimestamp();
		EnumMap params = new EnumMap<>(Parameter.class);
		// For an EncryptedDataStatus failure, the map carries the original command and earlier
		// params and receives no ResponseCode or ErrorCode. For any other command, those three
		// entries are set.
		if(Command.EncryptedDataStatus == command && extraParams != null)
		{
			params.put(Parameter.Command, this.command);
			params.putAll(extraParams);
		}
		if (Command.EncryptedDataStatus != command)
		{
			params.put(Parameter.Command, command);
			params.put(Parameter.ResponseCode, ResponseCode.Error);
			params.put(Parameter.ErrorCode, errorCode);
		}
		// A lost reader connection ends the command at once and starts closing the device,
		// skipping the per-command handling below.
		if (ErrorCode.CardReaderNotConnected == errorCode)
		{
			reader.postResponseOnUiThread(responseHandler, params);
			responseHandler = null;
			reader.startCloseDeviceTask(message);
			return;
		}
		
		switch (command)
		{
			case EMVStartTransaction:
			case EMVTransactionData:
			case EMVCompleteTransaction:
			case EMVFinalApplicationSelection:
				// Any parse error on the error response is logged and ignored, so the caller still
				// receives an error result.
				try
				{
					params.putAll(reader.parseResponse(command, reader.amountDOL, reader.responseDOL, reader.onlineDOL, reader.contactlessResponseDOL, reader.contactlessOnlineDOL, errorResponse));
				}
				catch (Exception e)
				{
					LogUtils.write(LandiReader.LOG_TAG,e);
				}
				handleErrorResponse(params, message, command);
				break;
			case WaitForMagneticCardSwipe:
				params.put(Parameter.ResponseType, ResponseType.MAGNETIC_CARD_DATA);
				params.putAll(reader.parseReadMagneticCardDataCommandResponse(errorResponse));
				handleErrorResponse(params, message, command);
				break;
			case RawCommand:
				if (errorResponse != null && 0 < errorResponse.length)
				{
					params.put(Parameter.RawResponse, bytesToHex(errorResponse));
				}
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
			default:
				reader.postResponseOnUiThread(responseHandler, params);
				responseHandler = null;
				break;
		}
	}
 
	/**
	 * Finishes a card-data result from one of three sources, in order. First, encrypted track data
	 * already in params is saved on the reader as encryptedCardData. Otherwise, the saved
	 * encryptedCardData supplies KSN from its key and EncryptedTrack from its value. If neither
	 * exists, the reader is asked for encrypted data status and the handler stays attached.
	 */
	private void handleResponse(Command command, EnumMap params)
	{
		if (reader.hasEncryptedTrackData(params))
		{
			reader.encryptedCardData = reader.createEncryptedCardData(params);
			if (reader.hasEncryptedTrackData(params))
				reader.addPackedEncryptedTrack(params);
			reader.postResponseOnUiThread(responseHandler, params);
			responseHandler = null;
		}
		else if (null != reader.encryptedCardData)
		{
			params.put(Parameter.KSN, reader.encryptedCardData.getKey());
			params.put(Parameter.EncryptedTrack, reader.encryptedCardData.getValue());
			if (reader.hasEncryptedTrackData(params))
				reader.addPackedEncryptedTrack(params);
			reader.postResponseOnUiThread(responseHandler, params);
			responseHandler = null;
		}
		else
		{
			reader.requestEncryptedDataStatus(command, params, responseHandler);
		}
	}
	
	/**
	 * A failure whose message reports a successful cancel is returned as
	 * CommandCancelledUponReceiptOfACancelWaitCommand. Any other failure continues to the
	 * encrypted data status request with the same handler.
	 */
	private void handleErrorResponse(EnumMap params, String message, Command command)
	{
		if (message != null && (message.contains("Cancel exchange success.") || message.contains("Cancel success.")))
		{
			params.put(Parameter.ErrorCode, ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand);
			reader.postResponseOnUiThread(responseHandler, params);
			responseHandler = null;
		}
		else
			reader.requestEncryptedDataStatus(command, params, responseHandler);
	}
	
	 /**
	  * For a command that is not a follow-up; command and extraParams stay null.
	  */
	 LandiCommandHandler(LandiReader reader, DeviceResponseHandler responseHandler)
	 {
		 this(reader, null, null, responseHandler);
	 }

	 LandiCommandHandler(LandiReader reader, Command command, EnumMap extraParams, DeviceResponseHandler responseHandler)
	 {
		 this.reader = reader;
		 this.responseHandler = responseHandler;
		 this.command = command;
		 this.extraParams = extraParams;
	 }
	 
	 /**
		 * Converts a String of hex nibbles (0..f)+ into a list of bytes
		 * 
		 * @param hex
		 *        the String of nibbles (must be of even length)
		 * 
		 * @return the bytes that are represented by the hex String, or null if it is not valid hex
		 */
		static List hexToBytes(String hex)
		{
			if (hex == null) { return null; }
			if (hex.length() % 2 != 0) { return null; }

			List ba = new ArrayList();
			for (int i = 0; i < hex.length() / 2; i++)
			{
				char c1 = hex.charAt(i * 2), c2 = hex.charAt(i * 2 + 1);
				byte n1 = hexDigitValue(c1), n2 = hexDigitValue(c2);
				if (n1 < 0 || n2 < 0) { return null; }
				// Two digits form one byte, high nibble first: "ab" gives (10 << 4) + 11 = 171,
				// which is stored as byte -85.
				ba.add((byte) ((n1 << 4) + n2));
			}
			return ba;
		}

		/**
		 * return value of hexadecimal digit represented by the character 'c'
		 * 
		 * @param c
		 *        the character that represents hexadecimal digit
		 * @return byte the value of hexadecimal digit represented by the character 'c'
		 */
		private static byte hexDigitValue(char c)
		{
			if (c >= '0' && c <= '9') { return (byte) (c - '0'); }
			if (c >= 'a' && c <= 'f') { return (byte) (c - 'a' + 10); }

			if (c >= 'A' && c <= 'F') { return (byte) (c - 'A' + 10); }

			// -1 marks a non-hex character, which makes hexToBytes return null.
			return -1;
		}

		/**
		 * Returns the hex String of a byte array
		 * 
		 * @param ba
		 *        the bytes to convert
		 * @return String the hex String of a byte array
		 */
		static String bytesToHex(final byte[] ba)
		{
			final StringBuilder hex = new StringBuilder();

			try
			{
				byte[] bytes = ba;
				int length = ba.length;

				for (int i = 0; i < length; ++i)
				{
					byte b = bytes[i];
					// Masking with 255 turns the signed byte into 0..255: -1 becomes 255, giving
					// "ff", and 10 gives "a", which is padded to "0a" and then upper-cased to
					// "0A".
					String h = Integer.toHexString(255 & b);
					if (h.length() < 2) { 
						h = "0" + h; }
					hex.append(h);
				}

				return hex.toString().toUpperCase();
			}
			catch (Exception e)
			{
				LogUtils.write("ByteUtil", e);
				return "";
			}
		}

		/**
		 * Removes leading and trailing zeros padded to a byte array and returns the fixed byte array
		 * 
		 * @param input
		 *        the byte array
		 * @return the resultant byte array
		 */
		static byte[] trimZeroPadding(byte[] input)
		{
			// The input must not be null; an empty array yields null.
			if (input.length <= 0) { return null; }
			int left = 0;
			int right = input.length - 1;
			while (right >= 0 && input[right] == 0x00)
				right--;
			while (left <= right && input[left] == 0x00)
				left++;

			// An all-zero array leaves right at -1 and left at 0, so it yields null.
			if (right < 0 && left > right) { return null; }
			
			if (right < 0)
			{
				right = input.length - 1;
			}
			else if (left > right)
			{
				left = 0;
			}
			
			// Example: {0,5,0,7,0,0} gives right = 3 and left = 1, so the result is {5,0,7}; inner
			// zeros are kept.
			byte[] result = new byte[right - left + 1];
			System.arraycopy(input, left, result, 0, result.length);
			return result;
		}
}
