package com.landicorp.emv.comm.api;

/**
 * Releases anything waiting on abortCondition only after setupThread.cancel3() has returned.
 */
final class ConnectOpenLateThread extends Thread
{
  private BluetoothManager manager;

  ConnectOpenLateThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    this.manager.setupThread.cancel3();
    this.manager.abortCondition.open();
  }
}
