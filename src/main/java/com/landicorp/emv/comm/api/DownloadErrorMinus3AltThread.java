/*
 * Reports DOWNLOAD_ERROR_HANDSHARK_FAILED to the manager's download callback on its own thread,
 * and does nothing when the callback is null.
 */
package com.landicorp.emv.comm.api;

final class DownloadErrorMinus3AltThread extends Thread
{
  private BluetoothManager manager;

  DownloadErrorMinus3AltThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
      this.manager.downloadCallback.onDownloadError(BluetoothManager.DOWNLOAD_ERROR_HANDSHARK_FAILED);
  }
}
