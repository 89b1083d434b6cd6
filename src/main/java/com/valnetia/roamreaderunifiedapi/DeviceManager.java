/*
 * Contract for one reader type. Commands return nothing and report through the handler or listener
 * they are given. The three-argument initialize takes the CalibrationParameters that a calibration
 * run hands back. Pairing takes two steps: requestPairing reports a code to the listener, and
 * confirmPairing answers it.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * One reader type: connection, search, pairing and calibration, and the managers that send its
 * commands. RoamReaderUnifiedAPI.getDeviceManager hands out the implementations.
 */
public interface DeviceManager {
    boolean initialize(Context context, DeviceStatusHandler statusHandler);

    /**
     * calibrationParams comes from CalibrationListener.onComplete, so a calibration result can be
     * reused when connecting again.
     */
    boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParams);

    ConfigurationManager getConfigurationManager();

    TransactionManager getTransactionManager();

    DeviceStatus getStatus();

    DeviceType getType();

    boolean isReady();

    boolean release();

    void requestPairing(AudioJackPairingListener pairingListener);

    /**
     * Answers the code shown through AudioJackPairingListener.onPairConfirmation after
     * requestPairing.
     */
    void confirmPairing(Boolean confirm);

    void startCalibration(Context context, CalibrationListener calibrationListener);

    void stopCalibration(Context context);

    /**
     * Results arrive through SearchListener.onDeviceDiscovered for each reader, then
     * onDiscoveryComplete.
     */
    void searchDevices(Context context, SearchListener searchListener);

    void cancelSearch();

    void registerDeviceStatusHandler(DeviceStatusHandler statusHandler);

    void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler);

    void updateFirmware(String firmwarePath, DeviceResponseHandler responseHandler);

    void getBatteryStatus(DeviceResponseHandler responseHandler);

    void getDeviceStatistics(DeviceResponseHandler responseHandler);
}
