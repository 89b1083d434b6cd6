/*
 * Supplies shared error reporting for DeviceManager implementations: notifyHandlerOfError builds a
 * response map through createErrorResponseMap and passes it to the given handler. When the handler
 * is null, it logs the command and error code instead.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;

/**
 * This abstract class is the base class for the
 * implementers of DeviceManager.
 */
public abstract class BaseDeviceManager implements DeviceManager {

    public EnumMap createErrorResponseMap(Object command, ErrorCode errorCode) {
        // Keyed by Parameter with three entries: the command as given, ResponseCode.Error and the
        // error code.
        EnumMap map = new EnumMap(Parameter.class);
        map.put(Parameter.Command, command);
        map.put(Parameter.ResponseCode, ResponseCode.Error);
        map.put(Parameter.ErrorCode, errorCode);
        return map;
    }

    public void notifyHandlerOfError(Object command, ErrorCode errorCode, DeviceResponseHandler handler) {
        // A missing handler causes no exception here; the error goes only to the log.
        if (handler != null) {
            handler.onResponse(createErrorResponseMap(command, errorCode));
        } else {
            LogUtils.write(BaseDeviceManager.class.getSimpleName(), "failed to notify handler of error:"
                    + errorCode.toString() + " for cmd: " + command);
        }
    }
}
