/*
 * Singleton manager for one reader type that adds an audio-jack pairing handshake on top of
 * LandiReaderBase. requestPairing stores the listener, creates pairingLock and starts a
 * BtPairingTask. confirmPairing records the user's answer in pairingResult and opens that lock.
 * The three post methods each queue a task on the main looper to run one second later, so the
 * pairing tasks run on the main thread.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * Implementation for <strong>RP450c</strong> device, which provides various methods to start/stop device, get information,
 * do beep, pairing and more. It extends base class {@link LandiReaderBase}
 */
public final class RP450cDeviceManager extends LandiReaderBase {
    static final String TAG = RP450cDeviceManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and held in a static field, so every caller shares one manager
     * and its pairing state.
     */
    static private DeviceManager _roamDeviceManager = null;

    AudioJackPairingListener pairingListener;
    ConditionVariable pairingLock;
    boolean pairingResult;

    /**
     * Returns implementation corresponding to <strong>RP450c</strong> device
     *
     * @return {@link DeviceManager} implementation related to a specific device
     */
    public static DeviceManager getInstance() {

        if (_roamDeviceManager == null) {
            _roamDeviceManager = new RP450cDeviceManager();
        }

        return _roamDeviceManager;
    }

    private RP450cDeviceManager() {

    }

    @Override
    protected String getMacAddressPrefix() {
        return "00:1D:FA";
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP450c;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return null;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return null;
    }

    @Override
    public void requestPairing(AudioJackPairingListener pairingListener) {
        // While a listener is set, further requests return at once without any callback.
        if (this.pairingListener != null) {
            return;
        }
        this.pairingListener = pairingListener;


        // A missing context or an existing lock fails the request; the failure is posted only
        // after the listener has been stored.
        if (((context == null) || (pairingLock != null))) {
            postPairingFailure();
            return;
        }

        pairingLock = new ConditionVariable();
        BtPairingTask pairTask = new BtPairingTask(this);
        pairTask.executeTask();

    }

    @Override
    public void confirmPairing(Boolean confirmation) {
        if (pairingLock != null) {
            pairingResult = confirmation;
            pairingLock.open();
        } else {
            // Without a pending request, the answer is dropped and pairingResult is forced to
            // false.
            pairingResult = false;
        }
    }


    final void postPairingFailure() {
        Handler handler = new Handler(Looper.getMainLooper());
        // The same 1000 ms delay applies to failure, confirmation and success alike.
        handler.postDelayed(new PairFailedTask(this), 1000);
    }

    final void postPairingConfirmation(String pairingCode, String deviceName) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new PairConfirmationTask(this, pairingCode, deviceName), 1000);
    }

    final void postPairingSuccess() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new PairSucceededTask(this), 1000);
    }
}
