/*
 * Tracks connection events from the reader currently being tried and moves the auto-detect manager
 * between candidates. A connect is confirmed by markConnected, except for Landi readers, where
 * VersionReadHandler first checks the reported hardware type. onError sets tryNextDevice and
 * releases the candidate. A later onDisconnected with that flag set advances to the next index. A
 * real disconnect is passed to the client, and the working device is moved to the front of the
 * detection order.
 */
package com.valnetia.roamreaderunifiedapi;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.emvreaders.LandiReader;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class AutoDetectStatusHandler implements DeviceStatusHandler {
  final AutoDetectDeviceManager manager;

  AutoDetectStatusHandler(AutoDetectDeviceManager manager) {
    this.manager = manager;
  }

  public final void onConnected() {
    LogUtils.write(AutoDetectDeviceManager.logTag, "onConnected() " + (this.manager.currentManager == null ? "null" : this.manager.currentManager.getType().getDisplayName()));
    this.manager.waitingForConnection = false;
    if (this.manager.currentManager instanceof LandiReader) {
      // Landi readers are confirmed by checking the reported hardware type
      this.manager.currentManager.getConfigurationManager().readVersion(new VersionReadHandler(this));
    } else {
      // Set only after a connected G2x disconnects, so the next connect restarts detection from
      // index 0 instead of being reported.
      if (this.manager.restartOnReconnect) {
        this.manager.restartOnReconnect = false;
        this.manager.selectDeviceAt(0);
      } else {
        markConnected();
      }

    }
  }

  /**
   * Does nothing when currentManager is null; detection-stopped is sent before the client's
   * onConnected.
   */
  final void markConnected() {
    if (this.manager.currentManager != null) {
      this.manager.connected = true;
      this.manager.deviceType = this.manager.currentManager.getType();
      if (this.manager.statusHandler != null) {
        this.manager.notifyDetectionStopped();
        this.manager.statusHandler.onConnected();
      }

    }
  }

  public final void onDisconnected() {
    // This disconnect follows releasing a failed candidate, so the client is not told; with
    // currentIndex 2, index 3 is tried next.
    if (this.manager.tryNextDevice) {
      this.manager.tryNextDevice = false;
      this.manager.connected = false;
      this.manager.selectDeviceAt(this.manager.currentIndex + 1);
    } else {
      // Disconnects that were never reported as connected are ignored.
      if (this.manager.connected) {
        this.manager.connected = false;
        if (this.manager.statusHandler != null) {
          this.manager.statusHandler.onDisconnected();
        }

        if (this.manager.deviceType == DeviceType.G2x) {
          this.manager.restartOnReconnect = true;
        } else {
          // Move the last connected device to the front of the detection order
          AutoDetectDeviceManager detector = this.manager;
          // With order [G4x, RP350x, RP750x] and currentIndex 2, this gives [RP750x, G4x, RP350x].
          detector.deviceTypes.add(0, detector.deviceTypes.remove(detector.currentIndex));
          this.manager.selectDeviceAt(0);
        }

      }
    }
  }

  public final void onError(String message) {
    // The message is not used; off the main thread, the same two steps are posted to the main
    // looper.
    if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
      (new Handler(Looper.getMainLooper())).post(new MainThreadErrorTask(this));
    } else {
      this.manager.tryNextDevice = true;
      this.manager.releaseCurrent();
    }
  }
}
