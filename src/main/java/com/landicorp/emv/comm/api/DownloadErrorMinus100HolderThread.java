/*
 * Reports DOWNLOAD_ERROR_UNKNOWN_ERROR to the download callback of the manager reached through the
 * handler as connectionHolder.thread.manager, and does nothing when that callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus100HolderThread extends Thread
{
  private CtrlHandler connectionHolder;

  DownloadErrorMinus100HolderThread(CtrlHandler connectionHolder)
  {
    this.connectionHolder = connectionHolder;
  }

  @Override
  public final void run()
  {
    if (this.connectionHolder.thread.manager.downloadCallback != null)
      this.connectionHolder.thread.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_UNKNOWN_ERROR);
  }
}
