/*
 * Reports error code 13 with the text "Cancel failed." to the callback of the manager reached
 * through the handler's thread, and does nothing when no callback is set.
 */
package com.landicorp.emv.comm.api;

final class CancelFailedErrorThread extends Thread
{
  private CtrlHandler connectionHolder;

  CancelFailedErrorThread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onError(13, "Cancel failed.");
  }
}
