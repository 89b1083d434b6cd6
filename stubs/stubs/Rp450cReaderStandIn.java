/*
 * Stand-in for an RP450c card reader being paired with the phone (RP450cDeviceManager's
 * requestPairing), under Robolectric with RadioStandIn and its Pairing shadow of BluetoothDevice.
 * It sits on the audio jack (an Rp750xAudioJackStandIn whose application layer is this reader's
 * pairing commands) and on Robolectric's RFCOMM socket (the RP750x link it extends, echoing each
 * command), not yet bonded. Over audio, '#1' makes it visible (the radio announces it from then on)
 * and answers its MAC and name, each after its length; '#2' answers its name; '#3' with 1 or 0 is
 * the user's answer to the passkey, which it echoes, and 1 completes a bond the phone asked for.
 * A bond request (createBond) is met with the passkey request (PAIRING_REQUEST, passkey
 * confirmation, the passkey it shows), and the bond ends with BOND_STATE_CHANGED.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class Rp450cReaderStandIn extends Rp750xReaderStandIn {

    public static final String MAC = "00:1D:FA:45:0C:01";
    public static final String NAME = "RP450c-0001";

    private static volatile Rp450cReaderStandIn current;
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    private final int passkey = 100000 + new Random().nextInt(900000);
    private volatile boolean bondAsked;

    /** Powers the reader on, plugged into the audio jack and in Bluetooth range. */
    public Rp450cReaderStandIn() throws IOException {
        shadowOf(device).setName(NAME);
        new Rp750xAudioJackStandIn().setApplication(this::audio);
        current = this;
    }

    /** The passkey the reader shows while a bond is made. */
    public int getPasskey() {
        return passkey;
    }

    private byte[] audio(byte[] command) {
        if (command.length < 2 || command[0] != '#') {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (command[1] == '1') {
            RadioStandIn.announce(Collections.singletonList(device));
            out.write(MAC.length());
            out.write(MAC.getBytes(StandardCharsets.US_ASCII), 0, MAC.length());
            out.write(NAME.length());
        }
        if (command[1] == '1' || command[1] == '2') {
            out.write(NAME.getBytes(StandardCharsets.US_ASCII), 0, NAME.length());
        } else if (command[1] == '3' && command.length > 2) {
            if (command[2] == 1 && bondAsked) {
                bondAsked = false;
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
                broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
            out.write(command[2]);
        }
        return out.toByteArray();
    }

    private void broadcast(Intent intent) {
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }

    /** A BluetoothDevice shadow: the phone's bond request reaches the reader. */
    @Implements(BluetoothDevice.class)
    public static class Pairing extends ShadowBluetoothDevice {

        @RealObject
        private BluetoothDevice real;

        @Implementation
        @Override
        protected boolean createBond() {
            Rp450cReaderStandIn reader = current;
            if (reader == null || !reader.device.equals(real)) {
                return super.createBond();
            }
            reader.bondAsked = true;
            setBondState(BluetoothDevice.BOND_BONDING);
            reader.broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION)
                    .putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, reader.passkey));
            return true;
        }
    }
}
