/*
 * Reports DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR to the manager's download callback on its own thread,
 * and does nothing when the callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus13Thread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus13Thread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
  }
}
