/*
 * Callbacks of a calibration run: onProgress and onInformation report along the way, and
 * onComplete gives the result with the parameters to pass to DeviceManager.initialize.
 */
package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters parameters);

    void onInformation(String information);

    void onProgress(double progress);
}
