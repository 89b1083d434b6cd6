package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Android's Bluetooth radio (a shadow of BluetoothAdapter, given to Robolectric with
 * {@code @Config(shadows = RadioStandIn.class)}). Each startDiscovery starts a pass
 * (ACTION_DISCOVERY_STARTED) which, a
 * tenth of a second later on the main looper, announces every device named by {@link #announce} (an
 * ACTION_FOUND broadcast for each named BluetoothDevice) and then ends with
 * ACTION_DISCOVERY_FINISHED. A new start or a cancel ends the pass before it announces anything.
 * As on Android, a receiver unregistered before a broadcast reaches it no longer gets it.
 */
@Implements(BluetoothAdapter.class)
public class RadioStandIn extends ShadowBluetoothAdapter {

    private static final List<BluetoothDevice> devices = new ArrayList<>();
    private static int pass = 0;
    private static int finished = 0;

    /** The devices the radio finds from now on, each named, e.g. "KT0101000012345" or "RP750-2002". */
    public static void announce(List<BluetoothDevice> found) {
        devices.clear();
        devices.addAll(found);
        finished = 0;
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
        deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (thisPass != pass) {
                return;
            }
            for (BluetoothDevice device : devices) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
                found.putExtra(BluetoothDevice.EXTRA_NAME, device.getName());
                deliver(found);
            }
            super.cancelDiscovery();
            pass++;
            finished++;
            deliver(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }, 100);
        return true;
    }

    private static void deliver(Intent intent) {
        Handler main = new Handler(Looper.getMainLooper());
        for (ShadowApplication.Wrapper registration : registrations()) {
            if (registration.getIntentFilter().hasAction(intent.getAction())) {
                main.post(() -> {
                    if (registered(registration.getBroadcastReceiver())) {
                        registration.getBroadcastReceiver().onReceive(registration.getContext(), intent);
                    }
                });
            }
        }
    }

    private static boolean registered(BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper registration : registrations()) {
            if (registration.getBroadcastReceiver() == receiver) {
                return true;
            }
        }
        return false;
    }

    private static List<ShadowApplication.Wrapper> registrations() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers();
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        pass++;
        return super.cancelDiscovery();
    }
}
