/*
 * Calls onDownloadComplete on the manager's download callback from a separate thread, and returns
 * without doing anything if no callback is set.
 */
package com.landicorp.emv.comm.api;

final class DownloadCompleteThread extends Thread
{
  private BluetoothManager manager;

  DownloadCompleteThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadComplete();
  }
}
