/*
 * Resets the SDK's static state between Robolectric tests by writing static fields through
 * reflection. Singletons are nulled and flags go back to their starting values. The links held by
 * both audio-jack managers are closed before their instances are dropped. Every test class calls
 * start from its @Before method, so each test begins without objects left by the previous one.
 */
package impl;

import app.mpos.MposClient;
import com.landicorp.emv.comm.api.AudioJackManager;
import com.ralnoro.mpos.android.RalnoRo;
import com.ralnoro.mpos.android.utils.Utilities;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;
import galritro.RI;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;
import ralnoro.Utilitis;
import wrapper.DongleDiscovery;

/** Clears the SDK's singletons and flags, so a test starts as a new host process would. */
public final class NewProcess {

    private NewProcess() {
    }

    public static void start() {
        ReflectionHelpers.setStaticField(PlugNPlay.class, "instance", null);
        ReflectionHelpers.setStaticField(MposClient.class, "instance", null);
        ReflectionHelpers.setStaticField(RalnoRo.class, "instance", null);
        Utilities.usb_bt = true;
        AudioJackManager audio = ReflectionHelpers.getStaticField(AudioJackManager.class, "instance");
        if (audio != null) {
            // the last test's audio link, still playing and recording, is shut as a process's end would
            audio.closeResource();
        }
        ReflectionHelpers.setStaticField(AudioJackManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RP750XDeviceManager.class, "_roamDeviceManager", null);
        // Taken through getInstance and closed only when that returns non-null.
        com.landicorp.rp150x.comm.api.AudioJackManager rp150x = com.landicorp.rp150x.comm.api.AudioJackManager.getInstance();
        if (rp150x != null) {
            rp150x.closeResource();
        }
        ReflectionHelpers.setStaticField(com.landicorp.rp150x.comm.api.AudioJackManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RP350XDeviceManager.class, "_roamDeviceManager", null);
        ReflectionHelpers.setStaticField(RP170cDeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RP100xDeviceManager.class, "instance", null);
        // Discovery is pointed at the RP750x device manager after that manager's own singleton
        // field was cleared.
        ReflectionHelpers.setStaticField(DongleDiscovery.class, "deviceManager", RP750XDeviceManager.getInstance());
        // Retry count goes back to 0, along with the mapping and second flags below.
        DongleDiscovery.setRetryCount(0);
        // Drops any audio input source that Robolectric's recorder shadow kept from a prior test.
        ShadowAudioRecord.clearSource();
        Utilitis.isMapping = false;
        RI.setSecond(false);
    }
}
