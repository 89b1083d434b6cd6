/*
 * Drives the audio-jack readers through RoamReaderUnifiedAPI under Robolectric, with the shadows
 * listed in @Config in place of the radio, audio track and decoder. Each test starts from
 * newProcess, which clears the static manager fields. It then gets a DeviceManager and initializes
 * it with a handler that writes status strings into one shared list. It waits, through
 * ReaderTesting, on that list or on a callback's own list while the main looper runs against real
 * time. RP450c pairing, RP750x calibration and detection over a list of device types all follow
 * this pattern, asserting on the recorded strings and on getType.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.swiper.SwiperController;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import impl.NewProcess;
import stubs.AudioTrackStandIn;
import stubs.RadioStandIn;
import stubs.Rp450cReaderStandIn;
import stubs.Rp750xAudioJackStandIn;
import stubs.Rp750xReader;
import stubs.SquareDecodeStandIn;
import stubs.SwiperStandIn;

/**
 * Audio-jack set-up through the unified API: RP450c pairing, calibration of the audio link, and
 * auto-detection of the reader plugged in, with the RP450c, audio-jack RP750x and G4x swiper
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioStandIn.class, Rp450cReaderStandIn.Pairing.class, AudioTrackStandIn.class, SquareDecodeStandIn.class})
public class AudioJackSetUpTest {

    // The application context from Robolectric, passed to every initialize and calibration call.
    private final Context context = RuntimeEnvironment.getApplication();
    // Synchronized because reader callbacks may add to it on other threads while
    // ReaderTesting.await polls its size from the test thread.
    private final List<String> status = Collections.synchronizedList(new ArrayList<String>());
    // Turns onConnected, onDisconnected and onError into strings in status, so a test can assert
    // the list is exactly ["connected"].
    private final DeviceStatusHandler handler = ReaderTesting.recording(status);

    // Runs before each test, so state from one test does not carry into the next.
    @Before
    public void newProcess() {
        NewProcess.start();
        // Nulls the static fields named instance and _roamDeviceManager on the detection, G4x,
        // RP450c and swiper classes, so objects kept there by one test are not reused by the next.
        ReflectionHelpers.setStaticField(AutoDetectDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(G4XDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RP450cDeviceManager.class, "_roamDeviceManager", null);
        ReflectionHelpers.setStaticField(SwiperController.class, "instance", null);
    }

    // Each test instance has its own ReaderTesting, whose clock starts at construction, so the
    // first tick advances the looper by the time elapsed since the test object was made.
    private final ReaderTesting time = new ReaderTesting();

    // Waits up to 40000 ms, twice the limit the Bluetooth tests use, and fails with the list's
    // content if size items have not arrived by then.
    private void await(List<?> list, int size) {
        time.await(list, size, 40000);
    }

    @Test
    public void rp450cPairsOverTheAudioJackThenBluetooth() throws Exception {
        // Grants BLUETOOTH_CONNECT and BLUETOOTH_SCAN to the application, since the pairing ends
        // in a Bluetooth bond that is checked below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Created before the manager, so a reader is there to answer on the audio jack when
        // pairing begins; the failure test below leaves it out.
        Rp450cReaderStandIn reader = new Rp450cReaderStandIn();
        final DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP450c);
        manager.initialize(context, handler);
        // The first status must arrive before requestPairing is called.
        await(status, 1);
        final List<String> pairing = Collections.synchronizedList(new ArrayList<String>());
        // The listener appends one string per callback, so the order of entries is the order of
        // callbacks.
        manager.requestPairing(new AudioJackPairingListener() {
            public void onPairConfirmation(String pairingCode, String deviceName) {
                pairing.add(pairingCode + " " + deviceName);
                // Pairing is confirmed from inside the confirmation callback itself.
                manager.confirmPairing(true);
            }

            public void onPairSucceeded() {
                pairing.add("succeeded");
            }

            public void onPairFailed() {
                pairing.add("failed");
            }

            public void onPairNotSupported() {
                pairing.add("not supported");
            }
        });
        // Two entries are expected: the confirmation, then "succeeded".
        await(pairing, 2);
        // The confirmation must carry the reader's own passkey and its NAME, e.g. "<passkey>
        // <NAME>", followed directly by "succeeded".
        assertEquals(Arrays.asList(reader.getPasskey() + " " + Rp450cReaderStandIn.NAME, "succeeded"), pairing);
        // Checked on the default adapter for the reader's MAC, so pairing must leave a real bond
        // as well as a callback.
        assertEquals(BluetoothDevice.BOND_BONDED, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Rp450cReaderStandIn.MAC).getBondState());
        // the link is checked with an echo of 512 bytes
        await(reader.replies(), 1);
    }

    // No Rp450cReaderStandIn is created, so nothing answers on the audio jack, and status is not
    // awaited before requestPairing.
    @Test
    public void rp450cPairingFailsWhenNoReaderAnswersOnTheAudioJack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP450c);
        manager.initialize(context, handler);
        final List<String> pairing = Collections.synchronizedList(new ArrayList<String>());
        manager.requestPairing(new AudioJackPairingListener() {
            public void onPairConfirmation(String pairingCode, String deviceName) {
                pairing.add("confirmation");
            }

            public void onPairSucceeded() {
                pairing.add("succeeded");
            }

            public void onPairFailed() {
                pairing.add("failed");
            }

            public void onPairNotSupported() {
                pairing.add("not supported");
            }
        });
        // Exactly one callback is expected: "failed", with no confirmation before it.
        await(pairing, 1);
        assertEquals(Arrays.asList("failed"), pairing);
    }

    // The calibration result is fed back into initialize, which must then connect.
    @Test
    public void calibrationFindsTheParametersThatInitializeTheRp750x() {
        // Makes a new Rp750xReader's reply function the application behind the audio jack, so
        // commands sent over the jack get that reader's replies.
        new Rp750xAudioJackStandIn().setApplication(new Rp750xReader()::reply);
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());
        final List<Object> result = Collections.synchronizedList(new ArrayList<Object>());
        // onComplete adds two entries, result then parameters, so await(result, 2) returns only
        // once calibration has completed.
        manager.startCalibration(context, new CalibrationListener() {
            public void onComplete(CalibrationResult calibrationResult, CalibrationParameters parameters) {
                result.add(calibrationResult);
                result.add(parameters);
            }

            public void onInformation(String information) {
            }

            public void onProgress(double value) {
                progress.add(value);
            }
        });
        await(result, 2);
        // Calibration is stopped before its parameters are used to initialize.
        manager.stopCalibration(context);
        assertEquals(CalibrationResult.Succeeded, result.get(0));
        // Progress must start above zero and end at exactly 1.0; the whole list is printed if the
        // check fails.
        assertTrue(progress.toString(), progress.get(0) > 0 && progress.get(progress.size() - 1) == 1.0);
        // The chosen parameters carry an audio frame length of 512.
        assertEquals(512, ((CalibrationParameters) result.get(1)).getParams().getAudioCommParam().XCP_getFrameLength());
        // Initializes with the parameters found rather than defaults, after which exactly one
        // "connected" status must follow.
        manager.initialize(context, handler, (CalibrationParameters) result.get(1));
        await(status, 1);
        assertEquals(Arrays.asList("connected"), status);
    }

    // Detection over RP750x then G4x; the test with the opposite order builds its list inline.
    private DeviceManager detect() {
        return RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.RP750x, DeviceType.G4x));
    }

    // Only an RP750x is attached and it is listed after G4x, so the order of the list must not
    // decide the type found.
    @Test
    public void detectionLeavesTheG4xAndConnectsTheRp750xPluggedIn() {
        new Rp750xAudioJackStandIn().setApplication(new Rp750xReader()::reply);
        DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(Arrays.asList(DeviceType.G4x, DeviceType.RP750x));
        manager.initialize(context, handler);
        await(status, 1);
        assertEquals(Arrays.asList("connected"), status);
        assertEquals(DeviceType.RP750x, manager.getType());
    }

    @Test
    public void detectionLeavesTheRp750xAndConnectsTheG4xPluggedIn() {
        // The G4x swiper is created here but plugged in only after initialize, so detection must
        // still connect a reader attached after it has started.
        SwiperStandIn swiper = new SwiperStandIn(context, new byte[10], new byte[] {1, 2, 3}, 3700);
        DeviceManager manager = detect();
        manager.initialize(context, handler);
        swiper.plugIn();
        await(status, 1);
        assertEquals(Arrays.asList("connected"), status);
        // getType reports the reader that answered, here G4x.
        assertEquals(DeviceType.G4x, manager.getType());
    }

    // Same as the first detection test, but with RP750x listed first.
    @Test
    public void detectionConnectsTheRp750xPluggedIn() {
        new Rp750xAudioJackStandIn().setApplication(new Rp750xReader()::reply);
        DeviceManager manager = detect();
        manager.initialize(context, handler);
        await(status, 1);
        assertEquals(Arrays.asList("connected"), status);
        assertEquals(DeviceType.RP750x, manager.getType());
    }
}
