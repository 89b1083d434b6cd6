/*
 * Passes error code 20 and the text "Bluetooth channel disconnected" to the callback of the
 * manager reached through the handler's thread, and skips the call when the callback is null.
 */
package com.landicorp.emv.comm.api;

final class ChannelDisconnectedAltThread extends Thread
{
  private CtrlHandler connectionHolder;

  ChannelDisconnectedAltThread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.callback != null)
      this.connectionHolder.thread.manager.callback.onError(20, "Bluetooth channel disconnected");
  }
}
