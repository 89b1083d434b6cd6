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
        // Broadcasts without the state extra are ignored.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                // When this check is false, the broadcast is reported as no device detected
                // instead of a disconnect.
                if (!QPOSService.access$1700(service)) {
                    service.onRequestNoQposDetected();
                    return;
                }
                // A running task is finished before the disconnect is reported, so its completion
                // comes first.
                if (service.isTaskRunning()) {
                    service.finishTask();

                    QPOSService.access$1800(service, false);
                }
                // The state is changed before the callback, so the listener sees the updated
                // state.
                QPOSService.access$1200(service, false);
                service.onRequestQposDisconnected();
                return;
            }
            // Any state other than 0 or 1 is ignored.
            if (intent.getIntExtra("state", 0) == 1) {
                QPOSService.access$2000(service, QPOSService.access$1900(service));
                // Set before notifying, so the connected callback sees the new state.
                QPOSService.access$1200(service, true);
                service.onRequestQposConnected();
            }
        }
    }
}
