/*
 * Reports DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS to the manager's download callback from its
 * own thread, and skips the report when that callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus2AltThread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus2AltThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
  }
}
