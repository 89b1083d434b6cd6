/*
 * Receives the outcome of an EMV command: success with payload bytes, failure with an error code,
 * message text and any payload, a timeout, progress updates, and the command's hex string when it
 * is sent.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

interface EmvResultCallback {
	void onSuccess(final Command command, byte[] data);
	void onFailure(final Command command, final ErrorCode error, String statusWordHex, byte[] data);
	void onCommandSent(final Command command, final String command_inHex);
	void onTimeout(final Command command, final String commandInHex);
	void onProgress(final Command command, final ProgressMessage progressMessage, final String progressMessageKey);
}
