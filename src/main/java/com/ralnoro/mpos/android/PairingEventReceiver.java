/*
 * Answers pairing broadcasts for the target device held by a BluetoothServiceStart. A request from
 * that device is confirmed through reflection, a pairing cancel calls cancelPairingUserInput on
 * it, and bond changes are only logged. Unlike the receiver bound to BluetoothService, it leaves
 * connection state alone and logs through android.util.Log.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

final class PairingEventReceiver extends BroadcastReceiver {

    /**
     * The owner whose bluetoothDevice field names the one device whose pairing requests are
     * confirmed.
     */
    private BluetoothServiceStart serviceStart;

    PairingEventReceiver(BluetoothServiceStart bluetoothServiceStart) {
        this.serviceStart = bluetoothServiceStart;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

            BluetoothDevice requestingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Requests are ignored when the extra is missing, no target is set, or the address
            // differs. The nulls are checked before getAddress.
            if (requestingDevice == null || serviceStart.bluetoothDevice == null
                    || !requestingDevice.getAddress().equals(serviceStart.bluetoothDevice.getAddress())) {
                return;
            }

            Log.i("BluetoothChatService", "Bt pairing accepted ....");

            try {

                // Reflection failures are printed and swallowed, so the receiver does not throw
                // from here.
                requestingDevice.getClass().getMethod("setPairingConfirmation", boolean.class).invoke(requestingDevice, true);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return;

        } else if (intent.getAction().equals("android.bluetooth.device.action.PAIRING_CANCEL")) {

            Log.i("BluetoothChatService", "Bt pairing cncelled ....");
            try {

                // There is no address check here; the cancel goes to the stored target device.
                serviceStart.bluetoothDevice.getClass().getMethod("cancelPairingUserInput").invoke(serviceStart.bluetoothDevice);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return;

        } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
            // Bond changes produce only a log line.
            Log.i("BluetoothChatService",
                    "Bt ACTION_BOND_STATE_CHANGED ....");

        }

    }

}
