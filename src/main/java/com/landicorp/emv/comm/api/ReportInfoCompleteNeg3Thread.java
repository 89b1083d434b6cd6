/*
 * Passes the message to calibrateCallBack.onInformation and finishes calibration with
 * onComplete(-3, null); the callback is not checked, so it must be set first.
 */
package com.landicorp.emv.comm.api;

final class ReportInfoCompleteNeg3Thread extends Thread
{
  private BluetoothManager manager;
  private final String message;

  ReportInfoCompleteNeg3Thread(BluetoothManager manager, String message)
  {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run()
  {
    this.manager.calibrateCallBack.onInformation(this.message);
    this.manager.calibrateCallBack.onComplete(-3, null);
  }
}
