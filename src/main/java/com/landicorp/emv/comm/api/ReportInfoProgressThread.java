/*
 * Forwards the message to calibrateCallBack and reports calibration progress as a percentage.
 */
package com.landicorp.emv.comm.api;

final class ReportInfoProgressThread extends Thread
{
  private BluetoothManager manager;
  private final String message;

  ReportInfoProgressThread(BluetoothManager manager, String message)
  {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run()
  {
    this.manager.calibrateCallBack.onInformation(this.message);
    // Computed in double, so calibrateX 3 and calibrateY 12 give 25.0, and calibrateY 0 yields
    // Infinity or NaN instead of an exception.
    double d = this.manager.calibrateX * 100.0D / this.manager.calibrateY;
    this.manager.calibrateCallBack.onProgress(d);
  }
}
