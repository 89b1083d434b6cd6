/*
 * Reports DOWNLOAD_ERROR_FILE_OPERATE_FAILED to the manager's download callback on a separate
 * thread, and does nothing if no callback is registered.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus5AltThread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus5AltThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_FILE_OPERATE_FAILED);
  }
}
