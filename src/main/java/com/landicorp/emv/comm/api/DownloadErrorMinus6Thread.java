/*
 * Reports DOWNLOAD_ERROR_DEVICE_NOT_OPEN through downloadCallback2, not downloadCallback, and
 * skips the call when downloadCallback2 is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus6Thread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus6Thread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback2 != null)
      this.manager.downloadCallback2.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_DEVICE_NOT_OPEN);
  }
}
