package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.DownloadCallback;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.Map;

/**
 * The firmware update callback class implements {@link DownloadCallback} to
 * handle callbacks received from the Landi library during the firmware
 * update.
 */
final class FirmwareDownloadCallback implements DownloadCallback {

	/**
	 * Reference to application registered call back handler
	 */
	private DeviceResponseHandler handler;
	/**
	 * Current reader instance
	 */
	private LandiReaderBase reader;

	/**
	 * FirmwareDownloadCallback Constructor
	 * 
	 * @param reader current reader instance
	 * @param handler application call back handler
	 */
	FirmwareDownloadCallback(LandiReaderBase reader,
			DeviceResponseHandler handler) {
		this.reader = reader;
		this.handler = handler;
	}

	/**
	 * Will be invoked on firmware upload progress
	 * 
	 * @param current
	 *            Amount of Data Uploaded
	 * @param max
	 *            Total Data to be uploaded
	 * @see com.landicorp.emv.comm.api.DownloadCallback#onDownloadProgress(int,
	 *      int)
	 */
	@Override
	public final void onDownloadProgress(int current, int max) {
		LogUtils.write(LandiReaderBase.TAG, "onDownloadProgress::" + current
				+ "/" + max);
		// Progress is reported as a "current/max" string, for example "512/2048".
		reader.postProgressOnUiThread(handler, ProgressMessage.UpdatingFirmware,
				current + "/" + max);

	}

	/**
	 * Will be invoked on firmware upload errors
	 * 
	 * @param errCode
	 *            Landi firmware upload error code
	 * @see com.landicorp.emv.comm.api.DownloadCallback#onDownloadError(int)
	 */
	@Override
	public final void onDownloadError(int errCode) {
		LogUtils.write(LandiReaderBase.TAG, "onDownloadError::" + errCode);
		// Any code outside -1..-15 falls back to this value.
		ErrorCode eCode = ErrorCode.DOWNLOAD_ERROR_UNKNOWN_ERROR;

		// Each negative library code maps to exactly one ErrorCode.
		switch (errCode) {
		case -1:
			eCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE;
			break;

		case -2:
			eCode = ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS;
			break;

		case -3:
			eCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_FAILED;
			break;

		case -4:
			eCode = ErrorCode.DOWNLOAD_ERROR_FILEPATH_WRONG;
			break;

		case -5:
			eCode = ErrorCode.DOWNLOAD_ERROR_FILE_OPERATE_FAILED;
			break;

		case -6:
			eCode = ErrorCode.DOWNLOAD_ERROR_DEVICE_NOT_OPEN;
			break;

		case -7:
			eCode = ErrorCode.DOWNLOAD_ERROR_IS_DOWNLOADING_STATE;
			break;


		case -8:
			eCode = ErrorCode.DOWNLOAD_ERROR_NO_RESPOND_ACK;
			break;

		case -9:
			eCode = ErrorCode.DOWNLOAD_ERROR_WRONG_FRAM;
			break;


		case -10:
			eCode = ErrorCode.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE;
			break;

		case -11:
			eCode = ErrorCode.DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED;
			break;

		case -12:
			eCode = ErrorCode.DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT;
			break;

		case -13:
			eCode = ErrorCode.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR;
			break;
		// The suspend outcomes are also posted as an Error response.
		case -14:
			eCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK;
			break;
		case -15:
			eCode = ErrorCode.DOWNLOAD_ERROR_SUSPEND_FAILED;
			break;
			
		default:
			break;
		}

		// Post error response to UI thread with map converted from error code
		EnumMap<Parameter, Object> errorMap = new EnumMap<Parameter, Object>(
				Parameter.class);

		errorMap.put(Parameter.Command, Command.UpdateFirmware);
		errorMap.put(Parameter.ResponseCode, ResponseCode.Error);
		errorMap.put(Parameter.ErrorCode, eCode);
		reader.postResponseOnUiThread(handler, errorMap);

		// Cleared after the final response, so this callback no longer holds the application's
		// handler.
		handler = null;

	}

	/**
	 * Will be invoked on successful completion of firmware upload
	 * 
	 * @see com.landicorp.emv.comm.api.DownloadCallback#onDownloadComplete()
	 */
	@Override
	public final void onDownloadComplete() {
		LogUtils.write(LandiReaderBase.TAG, "onDownloadComplete");
		EnumMap<Parameter, Object> errorMap = new EnumMap<Parameter, Object>(
				Parameter.class);

		errorMap.put(Parameter.Command, Command.UpdateFirmware);
		errorMap.put(Parameter.ResponseCode, ResponseCode.Success);

		// A successful response carries only the command and the response code.
		reader.postResponseOnUiThread(handler, errorMap);

		handler = null;

	}

}
