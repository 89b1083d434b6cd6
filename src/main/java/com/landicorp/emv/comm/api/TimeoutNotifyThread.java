/*
 * Calls onTimeout on the callback of the manager reached through the handler's thread, on a
 * separate thread, and only when that callback is set.
 */
package com.landicorp.emv.comm.api;

final class TimeoutNotifyThread extends Thread
{
  private CtrlHandler connectionHolder;

  TimeoutNotifyThread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onTimeout();
  }
}
