/*
 * Sends onDownloadProgress(currentFrame2 + 1, totalFrames) to the manager's download callback, so
 * currentFrame2 0 of 8 frames reports 1 of 8.
 */
package com.landicorp.emv.comm.api;

final class DownloadProgressThread extends Thread
{
  private BluetoothManager manager;

  DownloadProgressThread(BluetoothManager manager)
  {
    this.manager = manager;
  }

  @Override
  public final void run()
  {
    if (this.manager.downloadCallback != null)
    {
      int i = 1 + this.manager.currentFrame2;
      int j = this.manager.totalFrames;
      this.manager.downloadCallback.onDownloadProgress(i, j);
    }
  }
}
