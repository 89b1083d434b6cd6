/*
 * When run, sends the callback a progress count shifted by totalFrames and measured against
 * allFileTotalFrames, and does nothing without a callback.
 */
package com.landicorp.download;

final class OffsetProgressNotifier extends Thread {
    private download dl;

    OffsetProgressNotifier(download dl) {
        this.dl = dl;
    }

    @Override
    public final void run() {
        if (dl.callback != null) {
            // For example, currentFrame 4 with totalFrames 10 gives 4 + 1 + 10 = 15.
            int offsetFrame = dl.currentFrame + 1 + dl.totalFrames;
            int offsetTotal = dl.allFileTotalFrames;
            dl.callback.onDownloadProgress(offsetFrame, offsetTotal);
        }
    }
}
