package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.EnumMap;

/**
 * Runnable used to deliver the response of a command to a response handler.
 */
final class ResponseRunnable implements Runnable {
    /**
     * Holds the handler and response exactly as given; nothing is copied or checked.
     */
    private DeviceResponseHandler deviceResponseHandler;
    private EnumMap<Parameter, Object> response;

    /**
     * Constructor to initialize the runnable that delivers a command response
     * @param reader {@link LandiReader} for which command response is related.
     * @param deviceResponseHandler {@link DeviceResponseHandler} which would be notified once response is available.
     * @param response {@link EnumMap} containing response parameters as key value pairs
     */
    ResponseRunnable(LandiReader reader, DeviceResponseHandler deviceResponseHandler, EnumMap<Parameter, Object> response){
        this.deviceResponseHandler = deviceResponseHandler;
        this.response = response;
    }

    @Override
    public void run() {
        // The handler must not be null. Unlike ProgressRunnable, run calls it with no check.
        this.deviceResponseHandler.onResponse(this.response);
    }
}
