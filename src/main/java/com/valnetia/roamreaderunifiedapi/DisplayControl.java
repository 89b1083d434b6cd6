/*
 * Commands for the reader's screen; each one reports its outcome to the DeviceResponseHandler
 * passed with it.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;

/**
 * Represents the display of the device. Text is given as hex, two characters per byte.
 */
public interface DisplayControl {
    void enableBackLight(boolean enable, DeviceResponseHandler handler);

    void clearDisplay(DeviceResponseHandler handler);

    void startScreensaver(DeviceResponseHandler handler);

    void stopScreensaver(DeviceResponseHandler handler);

    void setDisplayMode(String mode, DeviceResponseHandler handler);

    /**
     * brightness is a Java byte, which is signed, so values above 127 are passed as negative
     * numbers.
     */
    void setBackLightControl(boolean enable, byte brightness, DeviceResponseHandler handler);

    void writeText(int column, int row, DisplayTextCharset charset, String text, DeviceResponseHandler handler);
}
