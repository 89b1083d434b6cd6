/*
 * Reacts to broadcasts carrying an int state extra. A state of 0 ends a connection and 1 starts
 * one, while other values and intents without the extra are ignored.
 */
package com.gardazo.xpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles connection state broadcasts
 */
final class QposStateReceiver extends BroadcastReceiver {

    private QPOSService service;

    private QposStateReceiver(QPOSService service) {
        this.service = service;
    }

    QposStateReceiver(QPOSService service, byte ignored) {
        this(service);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                // A state of 0 while not connected is reported as no device detected rather than
                // as a disconnect.
                if (!service.isConnected()) {
                    service.onRequestNoQposDetected();
                    return;
                }
                // A running task is finished and the command flag cleared before the connection
                // flag drops and the disconnect is reported.
                if (service.isTaskRunning()) {
                    service.finishTask();

                    service.setCommandRunning(false);
                }
                service.setConnected(false);
                service.onRequestQposDisconnected();
                return;
            }
            if (intent.getIntExtra("state", 0) == 1) {
                // Calls autoAdjustVolume with the service context before the connected flag is set
                // and the listener notified.
                ByteUtils.autoAdjustVolume(service.context);
                service.setConnected(true);
                service.onRequestQposConnected();
            }
        }
    }
}
