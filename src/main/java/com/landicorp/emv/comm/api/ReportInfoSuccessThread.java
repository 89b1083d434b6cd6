/*
 * Ends a successful calibration by sending the message, reporting progress 100.0, and calling
 * onComplete(0, …) with calibrateParam wrapped as a TYPE_BLUETOOTH CommParameter.
 */
package com.landicorp.emv.comm.api;

final class ReportInfoSuccessThread extends Thread
{
  private BluetoothManager manager;
  private final String message;

  ReportInfoSuccessThread(BluetoothManager manager, String message)
  {
    this.manager = manager;
    this.message = message;
  }

  @Override
  public final void run()
  {
    this.manager.calibrateCallBack.onInformation(this.message);
    this.manager.calibrateCallBack.onProgress(100.0D);
    // Built when the thread runs, so it uses calibrateParam as it stands then, not when the thread
    // was created.
    CommParameter parameter = new CommParameter(this.manager.calibrateParam, CommParameter.CommParamType.TYPE_BLUETOOTH);
    this.manager.calibrateCallBack.onComplete(0, parameter);
  }
}
