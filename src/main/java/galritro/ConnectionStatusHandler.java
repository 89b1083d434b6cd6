/*
 * Reacts to connection events from the reader SDK by updating shared state on the reader object it
 * is given and reporting through that reader's wrapper. A connect marks the reader initialized,
 * reports the status and then asks the device for its capabilities through the reader's response
 * handler. A disconnect picks a message from dongleState and backLightPending, increments the
 * counter, then resets session state, clears the selected device and replaces the discovery maps
 * before reporting the status. An error clears only some of those flags and does not report
 * status.
 */
package galritro;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;

import java.util.HashMap;

import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Messages;

/** Connection handler for reader */
final class ConnectionStatusHandler implements DeviceStatusHandler {

    private RI reader;

    ConnectionStatusHandler(RI posHandler) {
        this.reader = posHandler;
    }

    @Override
    public final void onConnected() {
        // Each connection sets the counter back to 1, so the message choice in onDisconnected
        // starts over.
        reader.dongleState = 1;
        // Stays true after a connect unless a disconnect arrives while the reader is destroyed, so
        // onDisconnected can tell a drop after a connect from one with no connect behind it.
        reader.backLightPending = true;
        reader.wrapper.toaster(Messages.DEVICE_CONNECTED);
        reader.initialized = true;
        reader.wrapper.returnDongleStatus(reader.initialized);
        // Sent only after the wrapper has been told the reader is initialized.
        reader.executeCommand(Command.ReadCapabilities, reader.responseHandler);
    }

    @Override
    public final void onDisconnected() {
        // A destroyed reader shows no message; it only clears backLightPending before the common
        // reset below.
        if (!reader.destroyed) {
            if (reader.backLightPending) {
                reader.wrapper.setDongleActivation(false);
                reader.unregisterDongle(false);
                // Example: after onConnected the state is 1, so the first disconnect shows
                // DEVICE_DISCONNECT and sets 2, the next shows it again and sets 3, and a third
                // without reconnecting shows CONTACT_CUSTOMER_CARE.
                if(reader.dongleState == 0){
                    reader.wrapper.largeToaster(Messages.UNABLE_TO_PROCESS_REQUEST);
                }
                else if(reader.dongleState < 3){
                    reader.wrapper.largeToaster(Messages.DEVICE_DISCONNECT);
                }
                else{
                    reader.wrapper.largeToaster(Messages.CONTACT_CUSTOMER_CARE);
                }
                reader.dongleState += 1;
            } else {
                reader.wrapper.largeToaster(Messages.UNABLE_TO_PROCESS_REQUEST);
            }
        } else {
            reader.backLightPending = false;
        }
        // Every path through onDisconnected ends with this reset.
        reader.initialized = false;
        reader.requestCount = 0;
        reader.optionalDolSkipped = false;
        RI.setSecond(false);
        reader.wrapper.setSelectedDevice(null);
        reader.wrapper.setDongleName(Dongle.NONE);
        reader.wrapper.setSdk(0);
        // Fresh maps are assigned instead of clearing the old ones, so any code still holding the
        // old maps keeps their contents.
        DongleDiscovery.dongleMap = new HashMap();
        DongleDiscovery.bluetoothDeviceMap = new HashMap();
        reader.wrapper.returnDongleStatus(reader.initialized);
    }

    @Override
    public final void onError(String s) {
        // Unlike onDisconnected, this leaves the selected device, dongle name and discovery maps
        // as they are and sends no status to the wrapper.
        RI.setSecond(false);
        reader.wrapper.setRefund(false);
        reader.requestCount = 0;
        reader.initialized = false;
    }
}
