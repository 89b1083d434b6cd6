/*
 * Implements display control for the RP750X reader. Supported operations build a hex command
 * string and send it in an EmvCommandSender session, using the device manager's timeout. A
 * LandiCommandHandler wraps the caller's handler, and shouldSetupConnection, asked on each call,
 * is passed to startSession. Starting and stopping the screensaver and setting backlight
 * brightness send nothing to the reader. Instead, each posts an error response with
 * NOT_SUPPORTED_BY_READER to the caller on the UI thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.Map;

final class RP750XDisplayControl implements DisplayControl {
    private RP750XDeviceManager deviceManager;

    public RP750XDisplayControl(RP750XDeviceManager manager, CommunicationManagerBase commManager) {
        this.deviceManager = manager;
    }

    @Override
    public final void enableBackLight(boolean enable, DeviceResponseHandler handler) {
        LandiCommandHandler commandHandler = new LandiCommandHandler(this.deviceManager, handler);
        String data;
        // Picks one of two fixed payloads by the flag; both are sent as Command.DisplayControl.
        if (enable) {
            data = "FF04000300";
        } else {
            data = "FF04000200";
        }
        new EmvCommandSender(Command.DisplayControl, data, this.deviceManager.mTimeout).startSession(this.deviceManager.shouldSetupConnection(), this.deviceManager, commandHandler);
    }

    @Override
    public final void clearDisplay(DeviceResponseHandler handler) {
        LandiCommandHandler commandHandler = new LandiCommandHandler(this.deviceManager, handler);
        new EmvCommandSender(Command.DisplayControl, "FF04000000", this.deviceManager.mTimeout).startSession(this.deviceManager.shouldSetupConnection(), this.deviceManager, commandHandler);
    }

    /**
     * Nothing is sent to the reader; the caller gets the error map at once through the UI thread.
     */
    @Override
    public final void startScreensaver(DeviceResponseHandler response) {
        EnumMap responseDataMap = new EnumMap(Parameter.class);
        responseDataMap.put(Parameter.Command, Command.DisplayControl);
        responseDataMap.put(Parameter.ResponseCode, ResponseCode.Error);
        responseDataMap.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        this.deviceManager.postResponseOnUiThread(response, responseDataMap);
    }

    @Override
    public final void stopScreensaver(DeviceResponseHandler response) {
        EnumMap responseDataMap = new EnumMap(Parameter.class);
        responseDataMap.put(Parameter.Command, Command.DisplayControl);
        responseDataMap.put(Parameter.ResponseCode, ResponseCode.Error);
        responseDataMap.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        this.deviceManager.postResponseOnUiThread(response, responseDataMap);
    }

    @Override
    public final void setDisplayMode(String mode, DeviceResponseHandler handler) {
        LandiCommandHandler commandHandler = new LandiCommandHandler(this.deviceManager, handler);
        // mode is inserted as given between the fixed prefix and suffix, with no length check; for
        // example, mode "01" yields "FF040012010100".
        String data = String.format("FF040012%s0100", new Object[]{mode});
        new EmvCommandSender(Command.DisplayControl, data, this.deviceManager.mTimeout).startSession(this.deviceManager.shouldSetupConnection(), this.deviceManager, commandHandler);
    }

    /**
     * Ignores enable and brightness and reports NOT_SUPPORTED_BY_READER, as the screensaver calls
     * do.
     */
    @Override
    public final void setBackLightControl(boolean enable, byte brightness, DeviceResponseHandler response) {
        EnumMap<Parameter, Object> responseDataMap = new EnumMap(Parameter.class);
        responseDataMap.put(Parameter.Command, Command.DisplayControl);
        responseDataMap.put(Parameter.ResponseCode, ResponseCode.Error);
        responseDataMap.put(Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        this.deviceManager.postResponseOnUiThread(response, responseDataMap);
    }

    /**
     * text must already be hex, two characters per byte, because its length is counted as
     * text.length()/2. The length byte covers column, row and text but not the trailing 00, and
     * charsets other than EMVL1 and EMVL2 add no code byte. For example, EMVL1 with column 1, row
     * 2 and text "414243" gives len 5 and "FF05000005010241424300".
     */
    @Override
    public final void writeText(int column, int row, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
        LandiCommandHandler commandHandler = new LandiCommandHandler(this.deviceManager, handler);
        StringBuilder builder = new StringBuilder();

        // Build command header
        builder.append("FF0500");

        // Add charset code
        if (charset == DisplayTextCharset.EMVL1) {
            builder.append("00");
        } else if (charset == DisplayTextCharset.EMVL2) {
            builder.append("01");
        }

        // Calculate field length
        int len = 2; // for column and row
        // Odd-length text rounds down; for example, 5 characters count as 2 bytes.
        len += text.length() / 2; // for text

        // Add length
        builder.append(String.format("%02X", new Object[]{Integer.valueOf(len)}));

        // Add column and row
        builder.append(String.format("%02X%02X", new Object[]{Integer.valueOf(column), Integer.valueOf(row)}));

        // Add the text
        builder.append(text);

        //Add null-terminator
        builder.append("00");

        final String commandHex = builder.toString();

        // Sent as Command.DisplayText, unlike the other operations here.
        new EmvCommandSender(Command.DisplayText, commandHex, this.deviceManager.mTimeout).startSession(this.deviceManager.shouldSetupConnection(), this.deviceManager, commandHandler);
    }
}
