/*
 * Sends one hex-encoded EMV command to a Landi reader and relays the reader's answers to an
 * EmvResultCallback. startSession checks the command data and connection, then either sends at
 * once or first opens the device, after which OpenDeviceResultHandler calls sendCommand on
 * success. sendCommand stores the callback and hands this object to exchangeData, so the reply
 * arrives through onReceive, onError, onTimeout or onProgress and is forwarded to that stored
 * callback; those methods rely on sendCommand having run first.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

final class EmvCommandSender extends BaseEmvSession implements CommunicationCallBack {
	private static final String tag = EmvCommandSender.class.getSimpleName();
	private Command command;
	/**
	 * Left package-visible so OpenDeviceResultHandler can read it when it sends the command after
	 * the device opens.
	 */
	String commandData;
	private int timeoutMillis;
	private EmvResultCallback callback;

	EmvCommandSender(final Command command, final String commandData, final int timeoutSeconds) {
		this.command = command;
		this.commandData = commandData;
		// Seconds become milliseconds for exchangeData, e.g. 30 becomes 30000; the int product
		// overflows above 2147483 seconds.
		timeoutMillis = timeoutSeconds * 1000;
	}

	final void startSession(boolean openDevice, final LandiReader reader, final EmvResultCallback callback) {

		// Missing command data fails with InvalidParameters before the connection is looked at;
		// the callback argument here, not the field, receives it.
		if(commandData == null) {
			callback.onFailure(command, ErrorCode.InvalidParameters, "", null);
			return;
		}

		// A null reader is treated the same as a reader whose connection is missing or closed.
		CommunicationManagerBase connection = (reader == null) ? null : reader.mCommManager;

		if(connection == null || !connection.isConnected()) {
			callback.onFailure(command, ErrorCode.CardReaderNotConnected, "", null);
			return;
		}

		if(openDevice) {
			LogUtils.write(tag, "openDevice::" + openDevice);
			reader.startOpenDeviceTask(new OpenDeviceResultHandler(this, connection, callback));
		}
		else {
			this.sendCommand(commandData, connection, callback);
		}

	}

	public final Command getCommand() {
		return this.command;
	}

	//CommunicationCallBack

	@Override
	public final void onTimeout() {
		LogUtils.write(tag, "onTimeout");
		callback.onTimeout(command, "Timeout exceeded");
	}

	@Override
	public final void onError(final int msgInt, final String msg) {
		LogUtils.write(tag, "onError::msgInt::" + msgInt + "::msg::" + msg);
		//Disconnection messages are reported as a reader that is not connected
		ErrorCode error = ErrorCode.getEnum(msgInt);
		if(msg != null && (msg.startsWith("Bluetooth channel disconnected") || msg.startsWith("No device detected"))) {
			error = ErrorCode.CardReaderNotConnected;
		}

		callback.onFailure(command, error, msg, null);
	}

	@Override
	public final void onReceive(final byte[] data) {
		LogUtils.write(tag, "onReceive::data::" + LandiCommandHandler.bytesToHex(data));

		// Any exception, whether from parsing a response shorter than two bytes or thrown by the
		// callback's own onSuccess or onFailure, is reported as InvalidCommandResponse.
		try {
			ApduResponse response = new ApduResponse(data);

			// On 9000 the payload bytes are passed on, which are null for a bare two-byte reply;
			// any other status word is mapped through ErrorCode.getEnum and also sent with its
			// payload.
			if(response.isSuccess()) {
				callback.onSuccess(command, response.getData());
			}
			else {
				callback.onFailure(command, ErrorCode.getEnum(response.getStatusWord()), "Error Message: " + response.getStatusWord(), response.getData());
			}
		}
		catch(Exception e) {
			LogUtils.write(tag, e);
			callback.onFailure(command, ErrorCode.InvalidCommandResponse, "received empty response", null);
		}
	}

	@Override
	public final void onSendOK() {
		LogUtils.write(tag, "Send OK");
	}

	@Override
	public final void onProgress(final byte[] data) {
		String statusWord = LandiCommandHandler.bytesToHex(data);
		LogUtils.write(tag, "onProgress: " + statusWord);
		ProgressMessage message = ProgressMessage.Unknown;

		// Progress codes c000 to c010 map to named messages, compared without regard to case so
		// C00A also matches; any other code stays Unknown but is still forwarded with its hex
		// text.
		if(statusWord.equalsIgnoreCase("c000")) {
			message = ProgressMessage.CardInserted;
		}
		else if(statusWord.equalsIgnoreCase("c001")) {
			message = ProgressMessage.ApplicationSelectionStarted;
		}
		else if(statusWord.equalsIgnoreCase("c002")) {
			message = ProgressMessage.ApplicationSelectionCompleted;
		}
		else if(statusWord.equalsIgnoreCase("c003")) {
			message = ProgressMessage.FirstPinEntryPrompt;
		}
		else if(statusWord.equalsIgnoreCase("c004")) {
			message = ProgressMessage.RetrytPinEntryPrompt;
		}
		else if(statusWord.equalsIgnoreCase("c005")) {
			message = ProgressMessage.LasttPinEntryPrompt;
		}
		else if(statusWord.equalsIgnoreCase("c006")) {
			message = ProgressMessage.PinEntryInProgress;
		}
		else if(statusWord.equalsIgnoreCase("c007")) {
			message = ProgressMessage.PinEntrySuccessful;
		}
		else if(statusWord.equalsIgnoreCase("c008")) {
			message = ProgressMessage.PinEntryFailed;
		}
		else if(statusWord.equalsIgnoreCase("c009")) {
			message = ProgressMessage.PleaseRemoveCard;
		}
		else if(statusWord.equalsIgnoreCase("c00a")) {
			message = ProgressMessage.ICCErrorSwipeCard;
		}
		else if(statusWord.equalsIgnoreCase("c00b")) {
			message = ProgressMessage.SwipeErrorReswipeMagStripe;
		}
		else if(statusWord.equalsIgnoreCase("c00c")) {
			message = ProgressMessage.PleaseInsertCard;
		}
		else if(statusWord.equalsIgnoreCase("c00d")) {
			message = ProgressMessage.ContactlessTransactionRevertedToContact;
		}
		else if(statusWord.equalsIgnoreCase("c00e")) {
			message = ProgressMessage.MultipleContactlessCardsDetected;
		}
		else if(statusWord.equalsIgnoreCase("c00f")) {
			message = ProgressMessage.CardHolderPressedCancelKey;
		}
		else if(statusWord.equalsIgnoreCase("c010")) {
			message = ProgressMessage.ErrorReadingContactlessCard;
		}

		LogUtils.write("getEnum", "getEnum::message::" + statusWord + "::returnMessage::" + message.toString());
		callback.onProgress(command, message, statusWord);
	}

	void sendCommand(final String dataString, final CommunicationManagerBase connection, final EmvResultCallback callback) {
		callback.onCommandSent(command, dataString);
		// Spaces are stripped before hex decoding, so "00 A4 04 00" and "00A40400" send the same
		// bytes.
		List data = LandiCommandHandler.hexToBytes(dataString.replaceAll(" ", ""));

		// With a null connection onCommandSent has already fired but nothing is sent and no result
		// callback follows.
		if(connection != null) {
			// The callback is stored before exchangeData so replies delivered through this
			// object's CommunicationCallBack methods find it.
			this.callback = callback;
			LogUtils.write(tag, "sendCmd::timeout" + timeoutMillis);
			int returnValue = connection.exchangeData(data, timeoutMillis, this);

			if(returnValue != 0) {
				//Non-zero result: report the reader as busy
				this.callback.onProgress(command, ProgressMessage.DeviceBusy, null);
			}
		}
	}

	@Override
	public final String toString() {
		return this.command.toString();
	}

	@Override
	public final boolean equals(final Object object) {
		// Two senders are equal when they carry the same command, whatever their command data,
		// timeout or callback.
		boolean result = false;

		if(this == object) {
			result = true;
		}
		else if(object == null) {
			result = false;
		}
		else if(getClass() != object.getClass()) {
			result = false;
		}
		else {
			EmvCommandSender session = (EmvCommandSender) object;
			if(this.command != session.command) {
				result = false;
			}
			else {
				result = true;
			}
		}

		return result;
	}
}
