package com.landicorp.emv.comm.api;

/**
 * Releases anything waiting on abortCondition only after setupThread.cancel() has returned.
 */
final class ConnectOpenAltThread extends Thread
{
  private BluetoothManager manager;

  ConnectOpenAltThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    this.manager.setupThread.cancel();
    this.manager.abortCondition.open();
  }
}
