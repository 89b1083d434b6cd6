package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

/**
 * Implements firmware upload procedure 
 */
final class FirmwareUpdateThread extends Thread {
	private LandiReaderBase reader;
	private String firmwarePath;
	private DeviceResponseHandler handler;

	/**
	 * Constructor of FirmwareUpdateThread
	 * @param reader Current instance of reader object
	 * @param firmwarePath path of the firmware file
	 * @param handler call back handler
	 */
	FirmwareUpdateThread(LandiReaderBase reader, String firmwarePath,
			DeviceResponseHandler handler) {
		
		super();
		this.reader = reader;
		this.firmwarePath = firmwarePath;
		this.handler = handler;
		
	}

	/**
	 * Implements firmware upload procedure using the Landi download API.
	 * @see java.lang.Thread#run()
	 */
	@Override
	public final void run() {
		// mCommManager is set only by initialize. Before that, the handler gets
		// ReaderNotInitialized and no download starts.
		if (null != reader.mCommManager)
			reader.mCommManager.downLoad(firmwarePath, new FirmwareDownloadCallback(reader, handler));
		else
			reader.postResponseOnUiThread(handler, reader.createErrorResponseMap(Command.UpdateFirmware, ErrorCode.ReaderNotInitialized));
	}
}
