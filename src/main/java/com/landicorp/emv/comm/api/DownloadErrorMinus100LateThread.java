/*
 * Sends DOWNLOAD_ERROR_UNKNOWN_ERROR to the manager's download callback from its own thread, and
 * returns without reporting when the callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus100LateThread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus100LateThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_UNKNOWN_ERROR);
  }
}
