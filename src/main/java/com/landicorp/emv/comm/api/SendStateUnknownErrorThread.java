/*
 * Sends onError(8, …) with an instruction to call closeResource and reopen the device to the
 * manager's callback, reached through connectionHolder.thread.manager, if one is set.
 */
package com.landicorp.emv.comm.api;

final class SendStateUnknownErrorThread extends Thread
{
  private CtrlHandler connectionHolder;

  SendStateUnknownErrorThread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onError(8, "Sending StateUnknown Error, call closeResource and open device again.");
  }
}
