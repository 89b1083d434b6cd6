/*
 * Sends DOWNLOAD_ERROR_FILEPATH_WRONG to the manager's download callback on its own thread, and
 * only when that callback is non-null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus4Thread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus4Thread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_FILEPATH_WRONG);
  }
}
