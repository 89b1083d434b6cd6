/*
 * Starts the manager's current candidate reader with the shared context and detection callback, on
 * whatever thread runs it.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class DeviceInitTask implements Runnable {
  private AutoDetectDeviceManager manager;

  DeviceInitTask(AutoDetectDeviceManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    LogUtils.write(AutoDetectDeviceManager.logTag, "DM.init: " + this.manager.currentManager.getType().getDisplayName());
    // Calibration parameters are passed only when the manager holds them.
    if (this.manager.calibrationParams != null) {
      this.manager.currentManager.initialize(this.manager.context, this.manager.detectionCallback, this.manager.calibrationParams);
    } else {
      this.manager.currentManager.initialize(this.manager.context, this.manager.detectionCallback);
    }
  }
}
