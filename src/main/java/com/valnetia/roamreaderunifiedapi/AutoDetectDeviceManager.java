/*
 * Wraps a list of device types behind the DeviceManager interface and uses one concrete manager at
 * a time, obtained from RoamReaderUnifiedAPI by type. initialize stores the context and status
 * handler, reports detection as started if a wired headset is already plugged in, registers a
 * headset broadcast receiver, and selects the first type. selectDeviceAt releases the previous
 * manager and initializes the next one with the shared AutoDetectStatusHandler, delaying that step
 * when leaving a LandiReader. Most other DeviceManager calls go to the current manager; while none
 * is set they do nothing or return null or false. Detection start and stop are reported only to
 * handlers that implement DeviceStatusHandlerWithAudioJackDetection.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandlerWithAudioJackDetection;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class AutoDetectDeviceManager implements DeviceManager {

    static final String logTag = AutoDetectDeviceManager.class.getSimpleName();
    private static AutoDetectDeviceManager instance;

    /**
     * Returns the shared instance, created from the given device types on the
     * first call.
     * 
     * @param types :
     *            list of DeviceType
     * @return DeviceManager
     */
    public static DeviceManager getInstance(List types) {
        // Only the first call's list is used; later calls return the existing instance whatever
        // types they pass.
        if (instance == null) {
            instance = new AutoDetectDeviceManager(types);
        }

        return instance;
    }

    /**
     * Set when selectDeviceAt wraps past the last type; while it is set, releaseCurrent skips
     * release, and the next in-range selectDeviceAt call only clears this flag.
     */
    boolean autoDetecting;
    /**
     * This class's own copy of the caller's list, indexed by selectDeviceAt; its elements are cast
     * to DeviceType.
     */
    List deviceTypes;
    DeviceManager currentManager;
    DeviceType deviceType;
    Context context;
    /**
     * Index of the last type whose manager was obtained; it stays unchanged when
     * RoamReaderUnifiedAPI returns null.
     */
    int currentIndex;
    DeviceStatusHandler statusHandler;
    /**
     * Every manager this class initializes gets this handler, not statusHandler.
     */
    AutoDetectStatusHandler detectionCallback;
    protected CalibrationParameters calibrationParams;

    private AutoDetectDeviceManager(final List types) {
        LogUtils.write(logTag, "Construct AutoDetectDeviceManager");
        // Copying keeps later changes to the caller's list from shifting the indices that
        // selectDeviceAt uses.
        deviceTypes = new ArrayList(types);
        detectionCallback = new AutoDetectStatusHandler(this);
        headsetReceiver = new HeadsetPlugReceiver(this);
    }

    /**
     * Always returns true. Example with three types: selectDeviceAt(3) reports detection stopped,
     * wraps to index 0 and sets autoDetecting, so releaseCurrent leaves the previous manager
     * unreleased and the first type's manager is initialized. A following selectDeviceAt(1) then
     * only clears autoDetecting and returns without switching.
     */
    final boolean selectDeviceAt(final int indx) {
        LogUtils.write(logTag, "initialize(" + indx + ")");
        int index = indx;

        if (index < 0 || index >= deviceTypes.size()) {

            // past the last device type: start over from the first one
            notifyDetectionStopped();
            index = 0;
            autoDetecting = true;
        } else {

            if (autoDetecting) {
                // stop auto-detecting
                autoDetecting = false;
                LogUtils.write(logTag, "ending auto detection");
                return true;
            }

        }

        // cache the current manager
        DeviceManager prevManager = currentManager;

        // release it
        releaseCurrent();

        // Requires a non-empty list: with no types, index 0 still falls into the wrap branch and
        // get(0) throws IndexOutOfBoundsException.
        final DeviceType type = (DeviceType) deviceTypes.get(index);
        currentManager = RoamReaderUnifiedAPI.getDeviceManager(type);

        // When no manager exists for the type, currentManager becomes null and nothing is
        // initialized; the previous manager has already been released unless autoDetecting is set.
        if (currentManager != null) {

            // we have a new manager set
            currentIndex = index;

            LogUtils.write(logTag, "Set DM: " + currentManager.getType().getDisplayName());

            // The 2500 ms delay applies only when switching from a LandiReader to a manager that
            // is not one; DeviceInitTask receives this instance and is posted to the main looper.
            if (prevManager instanceof LandiReader && !(currentManager instanceof LandiReader)) {

                // switching away from a landi reader:
                // initialize the new manager after a delay
                Handler handler = new Handler(Looper.getMainLooper());
                DeviceInitTask deviceInit = new DeviceInitTask(this);
                LogUtils.write(logTag, "delay before initializing...");
                handler.postDelayed(deviceInit, 2500);

            } else {

                // just initialize now since we're not switching from a landi
                // reader
                LogUtils.write(logTag, "DM.init: " + currentManager.getType().getDisplayName());
                currentManager.initialize(context, detectionCallback);

            }
        }

        return true;
    }

    /**
     * Returns true without releasing while autoDetecting is on, so an error of the manager that
     * detection settles on after a full pass leaves it waiting for its reader.
     */
    final boolean releaseCurrent() {
        boolean ret = true;

        // release the current manager
        if (currentManager != null && !autoDetecting) {
            ret = currentManager.release();
        }
        return ret;
    }

    boolean connected;
    boolean restartOnReconnect;
    boolean detectionStarted;
    boolean waitingForConnection;

    final void notifyDetectionStarted() {
        // The detectionStarted flag reports the start only once, until notifyDetectionStopped
        // clears it.
        if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection && detectionStarted == false) {
            detectionStarted = true;
            ((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStarted();
        }
    }

    final void notifyDetectionStopped() {
        // Fires only after a reported start, and it resets the flag so that the next start is
        // reported again.
        if (statusHandler instanceof DeviceStatusHandlerWithAudioJackDetection && detectionStarted == true) {
            detectionStarted = false;
            ((DeviceStatusHandlerWithAudioJackDetection) statusHandler).onDetectionStopped();
        }
    }

    boolean tryNextDevice;

    private HeadsetPlugReceiver headsetReceiver;
    private boolean receiverRegistered;

    private void unregisterHeadsetReceiver() {
        // Android throws IllegalArgumentException when a receiver that is not registered is
        // unregistered, so the flag guards the call; it uses the context stored when the receiver
        // was registered.
        if (context != null && receiverRegistered) {
            context.unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public final boolean initialize(final Context context, final DeviceStatusHandler statusHandler) {

        // This has to run before this.context is replaced, so the receiver is unregistered from
        // the context it was registered with.
        unregisterHeadsetReceiver();

        this.context = context;

        this.statusHandler = statusHandler;

        // report detection as started if the audio jack is already plugged in
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isWiredHeadsetOn()) {

            LogUtils.write(logTag, "audio jack already plugged");
            notifyDetectionStarted();
        }

        registerHeadsetStateReceiver();

        // If autoDetecting is still set from an earlier wrap, this call only clears the flag and
        // no manager is initialized.
        return selectDeviceAt(0);

    }

    private void registerHeadsetStateReceiver() {
        // Unregistering first avoids a second registration of the same receiver;
        // receiverRegistered is set again right after.
        if (context != null && receiverRegistered) {
            context.unregisterReceiver(headsetReceiver);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Besides plug events, it also listens for the broadcast Android sends when audio output
        // is about to move away from headphones.
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        context.registerReceiver(headsetReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public final boolean initialize(Context context, DeviceStatusHandler statusHandler,
            CalibrationParameters calibrationParams) {
        // Stored before delegating and kept until release clears it.
        this.calibrationParams = calibrationParams;
        return initialize(context, statusHandler);
    }

    @Override
    public final ConfigurationManager getConfigurationManager() {
        if (currentManager != null) {
            return currentManager.getConfigurationManager();
        }
        return null;
    }

    @Override
    public final DeviceStatus getStatus() {
        if (currentManager != null) {
            return currentManager.getStatus();
        }
        return null;
    }

    @Override
    public final TransactionManager getTransactionManager() {
        if (currentManager != null) {
            return currentManager.getTransactionManager();
        }
        return null;
    }

    @Override
    public final DeviceType getType() {
        if (currentManager != null) {
            return currentManager.getType();
        }
        return null;
    }

    @Override
    public final boolean isReady() {
        if (currentManager != null) {
            return currentManager.isReady();
        }
        return false;
    }

    @Override
    public final boolean release() {
        // The calibration parameters and the headset receiver are cleared even when no manager is
        // set.
        calibrationParams = null;
        unregisterHeadsetReceiver();
        if (currentManager != null) {
            // The current manager's status handler is set to null before that manager is released;
            // currentManager itself stays assigned.
            currentManager.registerDeviceStatusHandler(null);
            return currentManager.release();
        }
        return true;
    }

    @Override
    public final void requestPairing(AudioJackPairingListener pairingListener) {
        if (currentManager != null) {
            currentManager.requestPairing(pairingListener);
        }
    }

    @Override
    public final void confirmPairing(Boolean confirm) {
        // Pairing confirmation is not forwarded to the current manager.
        return;
    }

    /**
     * calibrationListener must be non-null; onComplete is called at once on the caller's thread.
     */
    @Override
    public final void startCalibration(Context context, CalibrationListener calibrationListener) {
        // calibration is not performed here; report it as ignored
        calibrationListener.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public final void stopCalibration(Context context) {

    }

    @Override
    public final void searchDevices(Context context, SearchListener searchListener) {
        if (currentManager != null) {
            currentManager.searchDevices(context, searchListener);
        }
    }

    @Override
    public final void cancelSearch() {
        if (currentManager != null) {
            currentManager.cancelSearch();
        }
    }

    @Override
    public final void registerDeviceStatusHandler(DeviceStatusHandler statusListener) {
        // Only replaces the handler used for detection start and stop notices; the current manager
        // keeps detectionCallback.
        statusHandler = statusListener;
    }

    @Override
    public final void enableFirmwareUpdateMode(DeviceResponseHandler responseHandler) {
        if (currentManager != null) {
            currentManager.enableFirmwareUpdateMode(responseHandler);
        }
    }

    @Override
    public final void updateFirmware(String firmwareURL, DeviceResponseHandler responseHandler) {
        if (currentManager != null) {
            currentManager.updateFirmware(firmwareURL, responseHandler);
        }
    }

    @Override
    public final void getBatteryStatus(DeviceResponseHandler responseHandler) {
        if (currentManager != null) {
            currentManager.getBatteryStatus(responseHandler);
        }

    }

    @Override
    public final void getDeviceStatistics(DeviceResponseHandler responseHandler) {
        if (currentManager != null) {
            currentManager.getDeviceStatistics(responseHandler);
        }
    }

}
