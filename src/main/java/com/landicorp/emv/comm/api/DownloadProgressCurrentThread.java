/*
 * Reports download progress as currentFrame2 plus one over totalFrames, so currentFrame2 4 with
 * totalFrames 10 gives onDownloadProgress(5, 10); nothing is reported without a callback.
 */
package com.landicorp.emv.comm.api;

final class DownloadProgressCurrentThread extends Thread
{
  private BluetoothManager manager;

  DownloadProgressCurrentThread(BluetoothManager manager)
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
