/*
 * Forwards the message to calibrateCallBack.onInformation and then reports onComplete(-2, null);
 * calibrateCallBack is called unchecked, so it must be non-null when this runs.
 */
package com.landicorp.emv.comm.api;

final class ReportInfoCompleteNeg2Thread extends Thread
{
  private BluetoothManager manager;
  private final String message;

  ReportInfoCompleteNeg2Thread(BluetoothManager manager, String message)
  {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run()
  {
    this.manager.calibrateCallBack.onInformation(this.message);
    this.manager.calibrateCallBack.onComplete(-2, null);
  }
}
