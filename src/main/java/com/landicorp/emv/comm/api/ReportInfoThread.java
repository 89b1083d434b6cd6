/*
 * Forwards the message to calibrateCallBack.onInformation on a separate thread; the callback is
 * not checked and must be non-null.
 */
package com.landicorp.emv.comm.api;

final class ReportInfoThread extends Thread
{
  private BluetoothManager manager;
  private final String message;

  ReportInfoThread(BluetoothManager manager, String message)
  {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run()
  {
    this.manager.calibrateCallBack.onInformation(this.message);
  }
}
