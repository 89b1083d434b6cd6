/*
 * Logs connection changes on the main looper: what 1 means connected, 2 disconnected, obj is the
 * device printed through its toString, and other codes are ignored.
 */
package com.galsadex.bluetooth.ibridge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * BT IBridge连接事件: 1 = connected, 2 = disconnected, obj = the device
 */
final class IBridgeHandler extends Handler {

    IBridgeHandler() {
        super(Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1) {
            BluetoothIBridgeAdapter.log("device connected: " + msg.obj);
        } else if (msg.what == 2) {
            BluetoothIBridgeAdapter.log("device disconnected: " + msg.obj);
        }
    }
}
