/*
 * Adapts one SwiperController to the unified reader interfaces for a magnetic-stripe reader; most
 * configuration, EMV, contactless and firmware calls answer their callback at once with
 * NOT_SUPPORTED_BY_READER. initialize must run first: it creates the controller and stores the
 * status handler, and release tears the controller down again. Swipe start and stop requests pass
 * through a bounded queue guarded by the commandRunning flag, so only one start or stop is
 * dispatched at a time. Callbacks and lastCommand sit in package-visible fields, and the
 * SwiperStateListener built in initialize is handed this manager.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import android.content.Context;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class SwiperDeviceManager extends BaseDeviceManager implements ConfigurationManager, TransactionManager {

    final String logTag = SwiperDeviceManager.class.getSimpleName();
    DeviceStatusHandler deviceStatusHandler;
    /**
     * Null before initialize and again after release, which deletes the controller.
     */
    SwiperController swiper;
    /**
     * Callbacks for swipe results and KSN replies, stored by waitForMagneticCardSwipe and
     * retrieveKSN respectively.
     */
    DeviceResponseHandler magStripeHandler;
    DeviceResponseHandler ksnHandler;
    private SwiperController.SwiperStateChangedListener swiperStateListener;
    /**
     * Claimed with getAndSet(true) in processNextCommand so only one caller dispatches at a time.
     * processNextCommand clears it itself only when no start or stop was actually issued.
     */
    final AtomicBoolean commandRunning = new AtomicBoolean(false);
    /**
     * Holds at most 20 pending commands. add on a full queue throws IllegalStateException out of
     * enqueueCommand to the caller.
     */
    final ArrayBlockingQueue commandQueue = new ArrayBlockingQueue<Command>(20);

    /**
     * Set by retrieveKSN and waitForMagneticCardSwipe, and reset to null by
     * stopWaitingForMagneticCardSwipe.
     */
    Command lastCommand;

    @Override
    public boolean initialize(final Context context, DeviceStatusHandler deviceStatusHandler) {
        if (context != null) {
            if (swiper == null) {
                swiperStateListener = new SwiperStateListener(this);
                SwiperController.createInstance(context.getApplicationContext(), swiperStateListener);
                swiper = SwiperController.getInstance();

                if (swiper != null) {
                    swiper.setDetectDeviceChange(true);
                    swiper.setFskRequired(true);
                    swiper.setSwipeTimeout(-1);
                    swiper.setChargeUpTime(0.4);
                    swiper.setKsnChargeUpTime(0.4);
                }
            }
            if (swiper != null) {
                LogUtils.write(logTag, "initReader: Swiper state = " + swiper.getSwiperControllerState());
                // An idle controller is asked whether a reader is present. The return value of
                // isSwiperHere is not used here.
                if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                    swiper.isSwiperHere();
                }
            }
            this.deviceStatusHandler = deviceStatusHandler;
            return true;
        }
        return false;
    }


    @Override
    public boolean initialize(Context context, DeviceStatusHandler statusHandler, CalibrationParameters calibrationParams) {
        // The calibrated variant does nothing and reports failure, leaving both swiper and the
        // status handler unset.
        return false;
    }

    @Override
    public boolean release() {
        commandRunning.set(false);
        commandQueue.clear();

        if (swiper != null) {
            if (swiper.getSwiperControllerState() != SwiperController.SwiperControllerState.STATE_IDLE) {
                swiper.stopSwiper();
            }
            swiper.deleteSwiper();
            swiper = null;
        }
        if (deviceStatusHandler != null) {
            deviceStatusHandler.onDisconnected();
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // Requires both a controller and a detected reader; getStatus relies on this and returns
        // null when either is missing.
        return swiper != null && swiper.isDevicePresent();
    }

    @Override
    public DeviceStatus getStatus() {
        if (isReady()) {
            return DeviceStatus.getReaderState(swiper.getSwiperControllerState());
        }
        return null;
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this;
    }

    @Override
    public void resetDevice(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ResetDevice, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void readVersion(DeviceResponseHandler callback) {
        // Runs on a background task. The callback is answered later on the main thread with
        // Success plus ReaderVersion, or with Error when the controller was not idle.
        new ReadVersionTask(this, callback).startRead();
    }

    @Override
    public void generateBeep(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.GenerateBeep, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ReadCapabilities, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ClearPublicKeys, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void submitAIDList(Set aidList, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void submitPublicKey(PublicKey publicKey, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitPublicKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void revokePublicKey(PublicKey publicKey, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.RevokePulicKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setAmountDOL(List dol, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureAmountDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setOnlineDOL(List dol, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureOnlineDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setResponseDOL(List dol, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureResponseDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ClearAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler callback) {
        LogUtils.write(logTag, "retrieveKSN");
        // Works only from the idle state, where the callback and lastCommand are stored before
        // getSwiperKsn is issued. A busy controller gets ReaderGeneralError and a missing one gets
        // ReaderNotInitialized; neither error case touches ksnHandler.
        if (swiper != null) {
            if (swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
                ksnHandler = callback;
                lastCommand = Command.RetrieveKSN;
                swiper.getSwiperKsn();
            }
            else {
                notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderGeneralError, callback);
            }
        }
        else {
            notifyHandlerOfError(Command.RetrieveKSN, ErrorCode.ReaderNotInitialized, callback);
        }
    }

    @Override
    public void setCommandTimeout(Integer timeoutInSeconds) {
        // Silently ignored when the controller is absent or busy. Only an idle controller takes
        // the new swipe timeout, replacing the -1 set in initialize.
        if (swiper != null && swiper.getSwiperControllerState() == SwiperController.SwiperControllerState.STATE_IDLE) {
            swiper.setSwipeTimeout(timeoutInSeconds);
        }
    }

    @Override
    public Boolean activateDevice(Device device) {
        return true;
    }

    @Override
    public List<Device> getAvailableDevices() {
        // Returns a new empty list on each call; searchDevices is where the single audio-jack
        // device is reported.
        return new ArrayList<Device>();
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler callback) {
        LogUtils.write(logTag, "wait for magnetic card swipe");
        // The handler is stored before enqueueing because processNextCommand may run inline, and
        // with no controller it reports ReaderNotInitialized to magStripeHandler.
        lastCommand = Command.WaitForMagneticCardSwipe;
        magStripeHandler = callback;
        enqueueCommand(Command.WaitForMagneticCardSwipe);
    }

    @Override
    public void cancelLastCommand() {
        stopWaitingForMagneticCardSwipe();
    }

    @Override
    public void stopWaitingForMagneticCardSwipe() {
        LogUtils.write(logTag, "stop waiting for magnetic card swipe");
        // Enqueued before the handler is cleared, so the inline dispatch can still report a
        // missing controller to the waiting callback. Afterwards no swipe handler or last command
        // remains.
        enqueueCommand(Command.StopWaitingForMagneticCardSwipe);
        magStripeHandler = null;
        lastCommand = null;
    }

    @Override
    public void sendCommand(Map commandData, DeviceResponseHandler callback) {
        // The command echoed in the error is whatever the map holds under Parameter.Command, which
        // may be null.
        notifyHandlerOfError(commandData.get(Parameter.Command), ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setEnergySaverModeTime(Integer saverTime, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnergySaverModeTime, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setShutDownModeTime(Integer shutDownTime, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ShutDownModeTime, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    /**
     * Queues first, then tries to dispatch. If a start or stop is already running, the command
     * simply waits in the queue for a later processNextCommand call.
     */
    private void enqueueCommand(Command c) {
        commandQueue.add(c);
        processNextCommand();
    }

    final void processNextCommand() {
        // getAndSet makes this caller the only dispatcher. A concurrent or later caller sees true,
        // logs, and leaves its command queued.
        if (!commandRunning.getAndSet(true)) {
            // once the swiper was started or stopped, the running flag stays set
            boolean sent = false;
            try {
                Command command = (Command) commandQueue.poll();
                LogUtils.write(logTag, "about to execute command: " + command);
                // An empty queue gives null here, and the flag is simply released below.
                if (command != null) {
                    if (swiper != null) {
                        SwiperController.SwiperControllerState state = swiper.getSwiperControllerState();
                        switch (command) {
                            case WaitForMagneticCardSwipe:
                                // Start only from idle. For example, a wait request while idle
                                // starts the swiper, sets sent to true and keeps the flag set, so
                                // a stop enqueued right after stays queued and that call returns.
                                if (SwiperController.SwiperControllerState.STATE_IDLE == state) {
                                    swiper.startSwiper();
                                    sent = true;
                                }
                                else {
                                    LogUtils.write(logTag, "swiper not idle. not starting swiper");

                                }
                                break;
                            case StopWaitingForMagneticCardSwipe:
                                // Stop only when the controller is not idle. A stop arriving while
                                // idle is dropped, and the next queued command is tried.
                                if (SwiperController.SwiperControllerState.STATE_IDLE != state) {
                                    swiper.stopSwiper();
                                    sent = true;
                                }
                                else {
                                    LogUtils.write(logTag, "swiper idle. not stopping swiper");
                                }
                                break;

                            // Any other command is consumed without action and counts as not sent.
                            default:
                                LogUtils.write(logTag, "no action for command. clearing command running flag");
                                break;
                        }
                    }
                    else {
                        LogUtils.write(logTag, "swiperController is not initialized");
                        // With no controller, the error goes to the swipe callback whichever
                        // command was dequeued, and that callback is then cleared.
                        notifyHandlerOfError(command, ErrorCode.ReaderNotInitialized, magStripeHandler);
                        magStripeHandler = null;
                    }
                }
            }
            catch (IllegalStateException ise) {
                // Handled like a command that was not sent, so the flag is released and the queue
                // keeps draining.
                LogUtils.write(logTag, "illegal state exception: " + ise.toString());
            }
            // Only a dispatched start or stop keeps the flag set. Otherwise the flag is released
            // and the next queued entry is tried by recursion, one level per queued entry, so the
            // depth is bounded by the queue's capacity of 20.
            if (!sent) {
                commandRunning.set(false);
                if (0 < commandQueue.size()) {
                    processNextCommand();
                }
            }
        }
        else {
            LogUtils.write(logTag, "unable to execute next command. command already running");
        }
    }

    @Override
    public void requestPairing(AudioJackPairingListener callback) {
        // Pairing is not supported, and the listener is told at once; confirmPairing has nothing
        // to act on.
        callback.onPairNotSupported();
    }

    @Override
    public void confirmPairing(Boolean isConfirmed) {

    }

    @Override
    public void searchDevices(Context context, SearchListener searchResultsListener) {
        // No real scan takes place. One fixed audio-jack device named G4x is reported
        // synchronously and completion follows at once, so cancelSearch has nothing to stop.
        searchResultsListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "G4x", "Audio Jack"));
        searchResultsListener.onDiscoveryComplete();
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler handler) {
        deviceStatusHandler = handler;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Neither a display nor a keypad is offered, so callers receive null from both getters.
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public void sendRawcommand(String data, DeviceResponseHandler callback) {
        notifyHandlerOfError(data, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setExpectedAmountDOL(List dol) {

    }

    @Override
    public void setExpectedOnlineDOL(List dol) {

    }

    @Override
    public void setExpectedResponseDOL(List dol) {

    }

    @Override
    public void loadSessionKey(Integer keyIndex, String keyValue, String checkValue, String hmacValue, String kcvValue, String trackNumber, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.LoadSessionKey, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void cancelSearch() {

    }

    @Override
    public void setUserInterfaceOptions(Integer messageIndex, LanguageCode languageCode, Byte pinKeyMasked, Byte isRandomPinLayout, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setUserInterfaceOptions(Integer messageIndex, LanguageCode languageCode, Boolean isAmountLeftLineDisplayOptionEnabled, List dolList, Byte amountLeftRightLineDisplayXAxis, Byte amountLeftLineDisplayYAxis, Byte pinKeyYesMasked, Byte isRandomPinLayout, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureUserInterfaceOptions, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setContactlessOnlineDOL(List dol, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessOnlineDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setContactlessResponseDOL(List dol, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessResponseDOLData, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void setExpectedContactlessOnlineDOL(List dol) {

    }

    @Override
    public void setExpectedContactlessResponseDOL(List dol) {

    }

    @Override
    public void submitContactlessAIDList(Set aidList, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.SubmitContactlessAIDsList, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void updateFirmware(String firmwareFileName, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.UpdateFirmware, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.BatteryInfo, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.DeviceStatistics, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void enableContactless(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnableContactless, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void disableContactless(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.DisableContactless, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.EnableFirmwareUpdateMode, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean isEmvModeDisabled, Boolean isEmvModeDisabledAboveCVMLimit, Boolean isPayWaveModeEnabled, Boolean isPayWaveModeEnabledAboveCVMLimit, Boolean isPayPassModeEnabled, Boolean isPayPassModeEnabledAboveCVMLimit, Boolean isExpressPayModeEnabled, Boolean isExpressPayModeEnabledAboveCVMLimit, Boolean isStopOnEmvReadyEnabled, DeviceResponseHandler callback) {
        // Delegates with a power-saver timeout of -1 to the ten-argument overload, which reports
        // NOT_SUPPORTED_BY_READER.
        configureContactlessTransactionOptions(isEmvModeDisabled, isEmvModeDisabledAboveCVMLimit, isPayWaveModeEnabled, isPayWaveModeEnabledAboveCVMLimit, isPayPassModeEnabled, isPayPassModeEnabledAboveCVMLimit, isExpressPayModeEnabled, isExpressPayModeEnabledAboveCVMLimit, isStopOnEmvReadyEnabled, -1, callback);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean isEmvModeDisabled, Boolean isEmvModeDisabledAboveCVMLimit, Boolean isPayWaveModeEnabled, Boolean isPayWaveModeEnabledAboveCVMLimit, Boolean isPayPassModeEnabled, Boolean isPayPassModeEnabledAboveCVMLimit, Boolean isExpressPayModeEnabled, Boolean isExpressPayModeEnabledAboveCVMLimit, Boolean isStopOnEmvReadyEnabled, Integer contactlessPowerSaverTimeout, DeviceResponseHandler callback) {
        notifyHandlerOfError(Command.ConfigureContactlessTransaction, ErrorCode.NOT_SUPPORTED_BY_READER, callback);
    }

    @Override
    public void startCalibration(Context context, CalibrationListener listener) {
        // Calibration completes immediately on the caller's thread as Ignored with null data.
        listener.onComplete(CalibrationResult.Ignored, null);
    }

    @Override
    public void stopCalibration(Context context) {

    }

}
