package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

/**
 * Initializes the manager's current candidate device. Status events go to the manager's internal
 * handler, not to the client's.
 */
final class DeviceInitTask implements Runnable {
  private AutoDetectDeviceManager manager;

  DeviceInitTask(AutoDetectDeviceManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    LogUtils.write(AutoDetectDeviceManager.TAG, "DM.init: " + this.manager.currentDeviceManager.getType().getDisplayName());
    // When calibration parameters are set, the three-argument initialize overload is used.
    if (this.manager.calibrationParams != null) {
      this.manager.currentDeviceManager.initialize(this.manager.context, this.manager.internalStatusHandler, this.manager.calibrationParams);
    } else {
      this.manager.currentDeviceManager.initialize(this.manager.context, this.manager.internalStatusHandler);
    }
  }
}
