/*
 * Runs two device searches at once: Android Bluetooth discovery through a broadcast receiver, and
 * an RP750x search through the reader SDK's device manager. All state is static.
 * startDongleDiscovery must run first, because it stores the context and wrapper that
 * restartDiscovery and the listeners use. Results go into the public maps, which
 * ConnectionStatusHandler also replaces on disconnect. RP750xDongleSearchListener counts passes in
 * retryCount, may call restartDiscovery again and sets discoveryComplete; destroy stops the RP750x
 * search and unregisters the receiver.
 */
package wrapper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

import java.util.HashMap;
import java.util.Map;

public class DongleDiscovery {
    static Wrapper dongleWrapper;
    static Context context;
    /**
     * Raw maps; the RP750x listener stores each found Device with its Dongle type as the value.
     */
    public static Map dongleMap;
    public static Map bluetoothDeviceMap;
    static BluetoothAdapter bluetoothAdapter;
    protected static boolean discoveryComplete;
    protected static int retryCount = 0;
    protected static int retryCounter = 0;
    private static SearchListener searchListener = new RP750xDongleSearchListener();
    /**
     * Obtained once when the class loads, so every discovery pass reuses the same manager.
     */
    private static DeviceManager deviceManager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);

    /**
     * One receiver instance is registered for both the found and the finished actions.
     */
    static final BroadcastReceiver discoveryReceiver = new BluetoothScanReceiver();

    private DongleDiscovery() {
    }

    //    for bluetooth devices and rp750x discovery
    public static void startDongleDiscovery(Context cntxt, Wrapper wrapper) {
        dongleWrapper = wrapper;
        context = cntxt;
        discoveryComplete = false;
        // Both maps are replaced on each start, so results from an earlier run are dropped.
        dongleMap = new HashMap();
        bluetoothDeviceMap = new HashMap();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Asks once for the adapter to be enabled without waiting for it to turn on.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
        restartDiscovery();
    }

    static void restartDiscovery() {
        // Registration happens on every pass, including the retries started by the search
        // listener.
        context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Cancelling a running scan first makes startDiscovery begin a new scan instead of joining
        // the old one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        // When this search completes, the listener either calls this method again or finishes
        // discovery.
        deviceManager.searchDevices(context, searchListener);
    }

    public static void destroy() {
        try {
            // Nothing to stop if startDongleDiscovery was never called.
            if(context==null){
                return;
            }
            // The RP750x search is cancelled first, so its completion no longer restarts discovery.
            deviceManager.cancelSearch();
            context.unregisterReceiver(discoveryReceiver);
        } catch (IllegalArgumentException expIlleArg) {
            expIlleArg.printStackTrace();
        }

    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static void setRetryCount(int retryCount) {
        DongleDiscovery.retryCount = retryCount;
    }
}
