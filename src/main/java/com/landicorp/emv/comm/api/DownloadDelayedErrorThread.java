/*
 * Waits 200 ms, opens the manager's ackCondition, then reports DOWNLOAD_ERROR_UNKNOWN_ERROR to the
 * download callback when one is set.
 */
package com.landicorp.emv.comm.api;

final class DownloadDelayedErrorThread extends Thread
{
  private BluetoothManager manager;

  DownloadDelayedErrorThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    try
    {
      Thread.sleep(200L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    // Opened before the callback check, so waiters on ackCondition are released even when no
    // download callback exists.
    this.manager.ackCondition.open();
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_UNKNOWN_ERROR);
  }
}
