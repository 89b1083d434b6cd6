/*
 * Reports download progress with currentFrame2 + 1 + totalFrames as the first argument and
 * downloadProgress as the second, when a download callback is set.
 */
package com.landicorp.emv.comm.api;

final class DownloadProgressOffsetThread extends Thread
{
  private BluetoothManager manager;

  DownloadProgressOffsetThread(BluetoothManager manager)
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
      int k = this.manager.downloadProgress;
      // For example, currentFrame2 2, totalFrames 10 and downloadProgress 30 give
      // onDownloadProgress(13, 30).
      this.manager.downloadCallback.onDownloadProgress(i + j, k);
    }
  }
}
