/*
 * Turns headset-plug broadcasts into detection stopped or started notices on the auto-detect
 * manager.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class HeadsetPlugReceiver extends BroadcastReceiver {
  private AutoDetectDeviceManager manager;

  HeadsetPlugReceiver(AutoDetectDeviceManager manager) {
    this.manager = manager;
  }

  public final void onReceive(Context context, Intent intent) {
    if("android.intent.action.HEADSET_PLUG".equals(intent.getAction())) {
      // A missing state extra gives -1, and any value other than 0 or 1 is ignored.
      switch(intent.getIntExtra("state", -1)) {
        case 0:
          LogUtils.write(AutoDetectDeviceManager.logTag, "Headset is unplugged");
          this.manager.notifyDetectionStopped();
          break;
        case 1:
          LogUtils.write(AutoDetectDeviceManager.logTag, "Headset is plugged");
          // A plug while a reader is already connected sends no started notice.
          if(!this.manager.connected) {
            this.manager.notifyDetectionStarted();
          }
      }
    }

  }
}
