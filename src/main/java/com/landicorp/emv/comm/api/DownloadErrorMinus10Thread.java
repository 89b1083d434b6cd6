/*
 * Reports DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE to the download callback of the manager reached
 * through connectionHolder.thread.manager, and skips the report when no callback is set.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus10Thread extends Thread
{
  private CtrlHandler connectionHolder;

  DownloadErrorMinus10Thread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.downloadCallback != null)
      this.connectionHolder.thread.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE);
  }
}
