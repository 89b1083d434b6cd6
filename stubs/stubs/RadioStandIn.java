package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Android's Bluetooth radio (a shadow of BluetoothAdapter, given to Robolectric with
 * {@code @Config(shadows = RadioStandIn.class)}). Each startDiscovery starts a pass which, one
 * second later on the main looper, announces every device named by {@link #announce} (an
 * ACTION_FOUND broadcast with a named BluetoothDevice) and then ends with
 * ACTION_DISCOVERY_FINISHED. A new start or a cancel ends the pass before it announces anything.
 */
@Implements(BluetoothAdapter.class)
public class RadioStandIn extends ShadowBluetoothAdapter {

    private static final List<String> names = new ArrayList<>();
    private static int pass = 0;
    private static int finished = 0;

    /** The names of the devices the radio finds, e.g. "KT1001" or "RP750-2002". */
    public static void announce(List<String> deviceNames) {
        names.clear();
        names.addAll(deviceNames);
    }

    /** How many passes have ended with ACTION_DISCOVERY_FINISHED. */
    public static int finishedPasses() {
        return finished;
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        int thisPass = ++pass;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (thisPass != pass) {
                return;
            }
            for (int i = 0; i < names.size(); i++) {
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", i));
                shadowOf(device).setName(names.get(i));
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                found.putExtra(BluetoothDevice.EXTRA_NAME, names.get(i));
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            super.cancelDiscovery();
            pass++;
            finished++;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, 1000);
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        pass++;
        return super.cancelDiscovery();
    }
}
