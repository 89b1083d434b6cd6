/*
 * Receives results from the RP750x device search: audio-jack devices are renamed and recorded as
 * Dongle.RI in dongleMap, and any other connection type is ignored. On completion, discovery
 * restarts while nothing has been found, up to three passes in all. The last pass resets the
 * counter, marks discovery complete and notifies the wrapper if both maps are empty.
 */
package wrapper;

import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.data.Device;

public class RP750xDongleSearchListener implements SearchListener {

    @Override
    public void onDeviceDiscovered(Device device) {
        if(device.getConnectionType().equals(CommunicationType.AudioJack)) {
            // Name and identifier are overwritten with the same fixed text, so each audio-jack
            // device shows under one label.
            device.setName("AudioJack");
            device.setIdentifier("AudioJack");
            DongleDiscovery.dongleMap.put(device, Dongle.RI);
        }
    }

    @Override
    public void onDiscoveryComplete() {
        DongleDiscovery.retryCount++;

        // Example: the counter goes 1 and 2 with an empty map, and each time discovery restarts;
        // at 3 the else branch ends the search.
        if(DongleDiscovery.dongleMap.isEmpty() && DongleDiscovery.retryCount < 3) {
            //start discovery
            DongleDiscovery.restartDiscovery();
        }
        else {
            // Reset here so the next discovery run starts counting from 0.
            DongleDiscovery.retryCount = 0;
            DongleDiscovery.discoveryComplete = true;
            // With nothing found at all, no Bluetooth pass reports to the wrapper, so this does.
            if (DongleDiscovery.bluetoothDeviceMap.isEmpty() && DongleDiscovery.dongleMap.isEmpty()) {
                DongleDiscovery.dongleWrapper.discoveryComplete();
            }
        }
    }
}
