package impl;

import app.mpos.MposClient;
import com.ralnoro.mpos.android.RalnoRo;
import com.ralnoro.mpos.android.utils.Utilities;
import galritro.RI;
import org.robolectric.util.ReflectionHelpers;
import ralnoro.Utilitis;

/** Clears the SDK's singletons and flags, so a test starts as a new host process would. */
public final class NewProcess {

    private NewProcess() {
    }

    public static void start() {
        ReflectionHelpers.setStaticField(PlugNPlay.class, "instance", null);
        ReflectionHelpers.setStaticField(MposClient.class, "instance", null);
        ReflectionHelpers.setStaticField(RalnoRo.class, "instance", null);
        Utilities.usb_bt = true;
        Utilitis.isMapping = false;
        RI.setSecond(false);
    }
}
