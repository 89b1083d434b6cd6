package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.EnumMap;
import java.util.List;

/**
 * Implementation for <strong>RP350x</strong> device, which provides various methods to start/stop device, get information,
 * do beep, configure the user interface and more. It extends base class {@link LandiReader}
 */
public final class RP350XDeviceManager extends LandiReader implements TransactionManager {

    /**
     * Shared instance, created on the first getInstance call and kept for the life of the process.
     */
    static private DeviceManager _roamDeviceManager =  null;

    private RP350XDeviceManager() {
        // Logs the communication library version once, when the shared instance is built.
        LogUtils.write("RP350XDeviceManager", "RP350x API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * Returns implementation corresponding to <strong>RP350x</strong> device
     * @return {@link DeviceManager} implementation related to a specific device
     */
    public static DeviceManager getInstance() {

        // Every later call returns this same object, so state set by initialize carries over
        // between callers.
        if(_roamDeviceManager == null) {
            _roamDeviceManager =  new RP350XDeviceManager();
        }

        return _roamDeviceManager;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler deviceStatusHandler) {
        LogUtils.write("RP350XDeviceManager", "initialize");

        /* avoid to receive headset plug/unplug broadcast */
        if (this.context != null) {
            // A second initialize call first unregisters the receiver from the context it was
            // registered on. Android rejects unregistering through a different context, and the
            // context is replaced just below.
            if (isRegisteredForHeadsetPlugStateUpdates) {
                this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }
        }

        // The application context is kept so the receiver and the comm manager do not hold on to a
        // short-lived caller context.
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = deviceStatusHandler;

        /* When initialize, the device volume is raised */
        raiseVolume();

        // Must follow the context assignment, since the comm manager is created from this.context.
        mCommManager =  AudioJackManager.getInstance(this.context);

        /* listen to headset plug/unplug broadcast */
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        // Also sent when audio output is about to leave the headset, so an unplug is seen as it
        // starts.
        iFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(mHeadsetPlugStateReceiver, iFilter);
        // Tells release and the next initialize that an unregister is due.
        this.isRegisteredForHeadsetPlugStateUpdates = true;

        isInitialized = true;

        // Always reports success; a failure in the steps above surfaces as an exception instead.
        return true;
    }

    @Override
    public boolean release() {
        LogUtils.write("RP350XDeviceManager", "release");
        try {
            // The device is closed before the receiver is unregistered. An exception here is
            // logged and skips the rest of this block, but super.release still runs.
            startCloseDeviceTask(null);

            if (isRegisteredForHeadsetPlugStateUpdates) {
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            }
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
        } catch (Exception ex) {
            LogUtils.write("RP350XDeviceManager", ex.getMessage());
        }
        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP350x;
    }


    /**
     * Reports a single audio jack device and completes the discovery right away.
     * @param deviceSearchListener callback {@link SearchListener} to listen for device discovery and discovery completion.
     */
    @Override
    public void searchDevices(Context context, SearchListener deviceSearchListener) {
        // No scan takes place. Exactly one audio jack device is reported, then completion, both on
        // the caller's thread.
        Device audioJackReader = new Device(getType(), CommunicationType.AudioJack,"RP350x", "Audio Jack");
        deviceSearchListener.onDeviceDiscovered(audioJackReader);
        deviceSearchListener.onDiscoveryComplete();

    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceResponseHandler) {
        final String generateBeepCommand = getGenerateBeepCommand();

        EmvCommandSender beeper = new EmvCommandSender(Command.GenerateBeep, generateBeepCommand, mTimeout);
        beeper.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceResponseHandler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceResponseHandler) {
        final String readCapabilitiesCommand = getReadCapabilitiesCommand();

        EmvCommandSender readCapabilities = new EmvCommandSender(Command.ReadCapabilities, readCapabilitiesCommand, mTimeout);
        readCapabilities.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceResponseHandler));
    }

    @Override
    public DisplayControl getDisplayControl() {
        // This reader has no display or keypad control, so callers get null.
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    /**
     * Sends the user interface options to the device, or posts an invalid parameters error.
     * @param interMsgDelaySeconds delay in seconds; sent in milliseconds, which must fit in two bytes.
     * @param defaultLanguage must not be null.
     * @param defaultDisplay must be 0 or 1.
     */
    @Override
    public void setUserInterfaceOptions(Integer interMsgDelaySeconds, LanguageCode defaultLanguage, Byte frontScreenSelection, Byte defaultDisplay, DeviceResponseHandler deviceResponseHandler) {
        // Rules: the delay times 1000 must fit in two bytes, so 65 s (65000 = 0xFDE8) passes and
        // 66 s (66000) is rejected. The default language must be non-null and the default display
        // 0 or 1. A null Integer or Byte here throws on unboxing instead of posting the error.
        if (interMsgDelaySeconds * 1000 > 0xFFFF || defaultLanguage == null ||
                (defaultDisplay != 0 && defaultDisplay != 1)) {
            EnumMap<Parameter, Object> errorResponse = new EnumMap<>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

            // Invalid input never reaches the device. The handler gets the error on the UI thread
            // and nothing is sent.
            postResponseOnUiThread(deviceResponseHandler, errorResponse);
            return;
        }

        StringBuilder commandBuilder = new StringBuilder();
        // Fixed header, followed by a two-byte content length, the content and a trailing 00.
        commandBuilder.append("FF810600");

        // Content is the delay in milliseconds as two bytes (5 s gives 1388), the language code,
        // then one byte each for front screen and default display. %02X prints a negative Byte as
        // its unsigned value, so each field stays two digits.
        String contentString = String.format("%04X%s%02X%02X", interMsgDelaySeconds * 1000, defaultLanguage.getISO689CodeInHex(), frontScreenSelection, defaultDisplay);
        // The length is the content size in bytes (hex chars / 2) as four hex digits, so 12 hex
        // chars give 0006.
        commandBuilder.append(String.format("%04X%s00", contentString.length() / 2, contentString));

        EmvCommandSender userInterfaceOptionsHDKSender = new EmvCommandSender(Command.ConfigureUserInterfaceOptions, commandBuilder.toString(), mTimeout);
        userInterfaceOptionsHDKSender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceResponseHandler));
    }

    /**
     * Sends the extended user interface options to the device, or posts an invalid parameters error.
     * @param interMsgDelaySeconds delay in seconds; sent in milliseconds, which must fit in two bytes.
     * @param defaultLanguage must not be null.
     * @param languages must be null or empty.
     */
    @Override
    public void setUserInterfaceOptions(Integer interMsgDelaySeconds, LanguageCode defaultLanguage, Boolean checkToSupport, List languages, Byte defaultDisplay, Byte width, Byte height, Byte topLeftX, DeviceResponseHandler deviceResponseHandler) {
        // The delay and language rules are the same as in the shorter overload. In addition,
        // languages must be null or empty, default display 0 or 1, topLeftX at most 4, height not
        // negative and width 0 or 1.
        // Null boxed values throw on unboxing before the error can be posted.
        if (interMsgDelaySeconds * 1000 > 0xFFFF || defaultLanguage == null ||
                (languages != null && languages.size() != 0) ||
                (defaultDisplay != 0 && defaultDisplay != 1) ||
                (height < 0) ||
                (topLeftX > 4) ||
                (width != 0 && width != 1)){
            EnumMap<Parameter, Object> errorResponse = new EnumMap<>(Parameter.class);
            errorResponse.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            errorResponse.put(Parameter.ResponseCode, ResponseCode.Error);
            errorResponse.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);

            postResponseOnUiThread(deviceResponseHandler, errorResponse);
            return;
        }

        StringBuilder commandBuilder = new StringBuilder();
        commandBuilder.append("FF810601");

        StringBuilder languagesHex = new StringBuilder();
        if (languages != null) {
            for (LanguageCode language : (List<LanguageCode>) languages) {
                languagesHex.append(language.getISO689CodeInHex());
            }
        }
        int languageCount = languages != null ? languages.size() : 0;

        // Field order differs from parameter order: delay, default language, language count as one
        // byte, the language codes, checkToSupport as 01 or 00, then default display, height,
        // topLeftX and width.
        String contentString = String.format("%04X%s%02X%s%s%02X%02X%02X%02X", interMsgDelaySeconds * 1000, defaultLanguage.getISO689CodeInHex(), languageCount, languagesHex.toString(), checkToSupport ? "01" : "00", defaultDisplay, height, topLeftX, width);
        // Same length prefix and trailing 00 as the shorter overload.
        commandBuilder.append(String.format("%04X%s00", contentString.length() / 2, contentString));

        EmvCommandSender userInterfaceOptionsHDKSender = new EmvCommandSender(Command.ConfigureUserInterfaceOptions, commandBuilder.toString(), mTimeout);
        userInterfaceOptionsHDKSender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceResponseHandler));
    }
}
