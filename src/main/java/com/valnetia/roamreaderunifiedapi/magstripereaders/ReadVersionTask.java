/*
 * Reads the swiper's firmware and API versions off the main thread and reports them to one
 * response handler. startRead runs doInBackground on AsyncTask's shared thread pool. That step
 * reads the controller through the manager's swiper field and returns a version string, or null
 * when the controller is not idle. onPostExecute then turns the result into a single response map
 * for the callback.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;

final class ReadVersionTask extends AsyncTask {

    private SwiperDeviceManager deviceManager;
    private DeviceResponseHandler responseHandler;

    ReadVersionTask(SwiperDeviceManager controller, DeviceResponseHandler callback) {
        deviceManager = controller;
        responseHandler = callback;
    }

    public final void startRead() {
        while (Build.VERSION.SDK_INT < 11) ;
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
    }


    @Override
    protected final void onPostExecute(Object result) {
        String version = (String) result;
        EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
        response.put(Parameter.Command, Command.ReadVersion);
        // Null and empty both count as failure. Null arrives whenever the controller was busy
        // during the background step, so a busy reader yields Error with ERROR_READING_VERSION
        // rather than a partial version.
        if (TextUtils.isEmpty(version)) {
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.ERROR_READING_VERSION);
        }
        else {
            response.put(Parameter.ResponseCode, ResponseCode.Success);
            response.put(Parameter.ReaderVersion, version);
        }
        responseHandler.onResponse(response);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected final Object doInBackground(Object[] args) {
        // Only an idle controller is queried. Firmware "F" and API "A" give "Firmware Version : F
        // API Version: A"; only the first label has a space before its colon.
        if (deviceManager.swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            StringBuilder version = new StringBuilder();
            version.append("Firmware Version : ");
            version.append(deviceManager.swiper.getSwiperFirmwareVersion());
            version.append(" ");
            version.append("API Version: ");
            version.append(SwiperController.getSwiperAPIVersion());
            return version.toString();
        }
        return null;
    }
}
