/*
 * Drives a contactless audio-jack reader built on ContactlessLandiReader and reached as a lazily
 * created singleton. initialize stores the application context, raises the volume, attaches the
 * audio-jack communication manager and registers a headset-plug/noisy-audio receiver, and release
 * closes the device and removes that receiver. Discovery reports one fixed device without
 * scanning, and display and keypad controls are not provided.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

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
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.emvreaders.ContactlessLandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

public final class RP170cDeviceManager extends ContactlessLandiReader implements TransactionManager {

    private static final String logTag = RP170cDeviceManager.class.getSimpleName();

    private static DeviceManager instance;

    /**
     * Only logs the communication library version; no connection is opened.
     */
    private RP170cDeviceManager() {
        LogUtils.write(logTag, "RP170c API version::" + CommunicationManagerBase.getLibVersion());
    }

    /**
     * The first call creates the instance; every later call returns the same object.
     */
    public static DeviceManager getInstance() {
        if (instance == null)
            instance = new RP170cDeviceManager();
        return instance;
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler) {
        LogUtils.write(logTag, "initialize");
        this.context = context.getApplicationContext();
        this.currentDeviceStatusHandler = handler;

        // The earlier receiver is unregistered only when the flag says one is registered, which
        // keeps a repeat initialize from registering twice; this runs after the context field is
        // replaced, so the unregister call goes through the newly stored application context.
        if (this.context != null) {
            if(isRegisteredForHeadsetPlugStateUpdates)
                this.context.unregisterReceiver(mHeadsetPlugStateReceiver);
        }
        raiseVolume();
        mCommManager  = AudioJackManager.getInstance(this.context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Listens for headset plug changes and for audio output becoming noisy, which Android
        // broadcasts when output leaves the headset.
        this.context.registerReceiver(mHeadsetPlugStateReceiver, filter);

        isRegisteredForHeadsetPlugStateUpdates = true;
        isInitialized = true;

        // Always returns true once registration completes.
        return true;
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP170c;
    }

    @Override
    public boolean release() {
        LogUtils.write(logTag, "release");
        try {
            // On success the base release result is returned; if any step throws, the message is
            // logged, the base release still runs, and false is returned whatever that release
            // reports.
            startCloseDeviceTask(null);
            if(isRegisteredForHeadsetPlugStateUpdates)
                context.unregisterReceiver(mHeadsetPlugStateReceiver);
            isRegisteredForHeadsetPlugStateUpdates = false;
            isInitialized = false;
            return super.release();
        } catch (Exception e) {
            LogUtils.write("RP170XDeviceManager", e.getMessage());
            super.release();
            return false;
        }
    }

    /**
     * This method returns null as DisplayControl object is not required for this Plug and Play Card Reader Device.
     *
     * @return null
     */
    @Override
    public DisplayControl getDisplayControl() {

        return null;
    }


    /**
     * This method returns null as KeypadControl object is not required for this Plug and Play Card Reader Device.
     *
     * @return null
     */
    @Override
    public KeyPadControl getKeypadControl() {

        return null;
    }

    /**
     * This method let the user to search for the configured RP 170c device on AudioJack.
     *
     * @param applicationContext
     * @param searchListener
     */
    @Override
    public void searchDevices(Context applicationContext, SearchListener searchListener) {
        // Reports one fixed audio-jack entry and finishes discovery at once on the calling thread;
        // the context argument is not used.
        searchListener.onDeviceDiscovered(new Device(getType(), CommunicationType.AudioJack, "RP170c", "Audio Jack"));
        searchListener.onDiscoveryComplete();
    }
}
