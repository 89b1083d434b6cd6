/*
 * When run, reports currentFrame + 1 out of totalFrames to the callback, so currentFrame 0 with
 * totalFrames 10 shows as 1 of 10.
 */
package com.landicorp.download;

final class ProgressNotifier extends Thread {
    private download downloadKeyList;

    ProgressNotifier(download downloadObj) {
        downloadKeyList = downloadObj;
    }

    @Override
    public final void run() {
        if (downloadKeyList.callback != null) {
            downloadKeyList.callback.onDownloadProgress(downloadKeyList.currentFrame + 1, downloadKeyList.totalFrames);
        }
    }
}
