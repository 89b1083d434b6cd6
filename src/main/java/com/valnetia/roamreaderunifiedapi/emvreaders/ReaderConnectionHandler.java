/*
 * Receives connection-level events from the communication library for the reader. Any error closes
 * the device through the reader's close task. Received data refreshes the last-interaction
 * timestamp and is parsed as an APDU response, but only to log its payload or status word.
 * Progress, send and timeout events are only logged.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class ReaderConnectionHandler implements CommunicationCallBack
{
	private LandiReader reader;
	
	ReaderConnectionHandler(LandiReader reader)
	{
		this.reader = reader;
	}
	
	@Override
	public final void onError(int error, String message)
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onError::" + ErrorCode.getEnum(error) + "::message::" + message);
		// Every error, whatever its code, starts closing the device.
		reader.startCloseDeviceTask(message);
	}

	@Override
	public final void onProgress(byte[] progress)
	{
		// Progress bytes are logged as upper-case hex; a null array logs as "".
		String s = LandiCommandHandler.bytesToHex(progress);
		LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onProgress::" + s);
	}

	@Override
	public final void onReceive(byte[] response)
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onReceive::");
		// The timestamp is refreshed before parsing, so even an unparseable response counts as
		// contact with the reader.
		reader.setLastSuccessfulInteractionTimestamp();

		try
		{
			ApduResponse rapdu = new ApduResponse(response);
			if(rapdu.isSuccess())
			{
				LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onReceive::" + rapdu.getPayload());
			} else {
				LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onReceive::" + rapdu.getStatusWord());
			}
		}
		catch (Exception e) 
		{
			// A parse failure is only logged, since the parsed response is used for nothing but
			// log output.
			LogUtils.write(LandiReader.LOG_TAG,e);
		}
	}

	@Override
	public final void onSendOK()
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onSendOK::");
	}

	@Override
	public final void onTimeout() 
	{
		LogUtils.write(LandiReader.LOG_TAG, "LandiReaderConnectionHandler::onTimeout::");
	}
}
