/*
 * Reacts to system Bluetooth broadcasts by updating the shared static BluetoothService.btState and
 * reporting link changes through BluetoothService.response. An ACL connect starts a one-second
 * ConnectedNotifyTimer that reports the connection later, while an ACL disconnect reports at once.
 * Pairing requests and cancellations are answered through reflection, and a request is confirmed
 * only when it comes from the device held by the owning service.
 */
package com.ralnoro.mpos.android;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnoro.mpos.android.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;

final class BluetoothEventReceiver extends BroadcastReceiver {

    /**
     * The owning service supplies the target device for pairing checks and keeps the connect
     * timer.
     */
    private BluetoothService bluetoothService;

    BluetoothEventReceiver(BluetoothService bluetoothService) {
        this.bluetoothService = bluetoothService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {

            LogUtils.write("MposBluetoothService", "Bt Disconnecting ....");

            // A disconnect request only clears the flag. The callback to the response waits for
            // the ACL_DISCONNECTED broadcast.
            BluetoothService.btState = false;

            return;

        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothService.btState = false;

            LogUtils.write("MposBluetoothService", "Bt Disconnected ....");
            BluetoothService.response.processBleconnection(BluetoothService.btState, "Disconnected");

            return;

        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothService.btState = true;

            LogUtils.write("MposBluetoothService", "Bt Connected ....");

            // Reporting is deferred about one second through the timer, which sends a request
            // before it reports Connected. The new timer replaces the one the service had stored.
            bluetoothService.connectTimer = new ConnectedNotifyTimer(this, 1000, 500);

            bluetoothService.connectTimer.start();

            return;

        } else if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

            BluetoothDevice requestingDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The null checks come before getAddress, so a missing extra or an unset target
            // returns quietly. Requests from any other address are left alone.
            if (requestingDevice == null || bluetoothService.bluetoothDevice == null
                    || !requestingDevice.getAddress().equals(bluetoothService.bluetoothDevice.getAddress())) {
                return;
            }

            BluetoothService.btState = false;
            LogUtils.write("MposBluetoothService", "Bt pairing accepted ....");

            try {

                // setPairingConfirmation is looked up by name through reflection. Any lookup or
                // invoke failure is only printed, and the method returns normally.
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

            BluetoothService.btState = false;
            LogUtils.write("MposBluetoothService", "Bt pairing cncelled ....");
            try {

                // Unlike the request branch, this makes no address check and invokes
                // cancelPairingUserInput on the stored target device.
                bluetoothService.bluetoothDevice.getClass().getMethod("cancelPairingUserInput").invoke(bluetoothService.bluetoothDevice);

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
            // Bond state changes are only logged and change no state.
            LogUtils.write("MposBluetoothService", "Bt ACTION_BOND_STATE_CHANGED ....");
        }
    }
}
