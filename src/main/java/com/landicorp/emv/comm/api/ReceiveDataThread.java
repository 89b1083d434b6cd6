/*
 * Delivers the byte array given at construction to the manager's callback via onReceive on its own
 * thread, provided that callback, reached through connectionHolder.thread.manager, is non-null.
 */
package com.landicorp.emv.comm.api;

final class ReceiveDataThread extends Thread
{
  private CtrlHandler connectionHolder;
  private final byte[] data;

  ReceiveDataThread(CtrlHandler connectionHolder, byte[] data)
  {
    this.connectionHolder = connectionHolder;
    this.data = data;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onReceive(this.data);
  }
}
