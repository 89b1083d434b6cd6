/*
 * When started, passes progress as currentFrame + 1 against totalFrames to the callback, or does
 * nothing if the callback is null.
 */
package com.landicorp.download;

final class ProgressNotifier_2 extends Thread {
    ProgressNotifier_2(download ownerObj) {
        this.ownerObj = ownerObj;
    }
    private download ownerObj;

    @Override
    public final void run() {
        if (ownerObj.callback != null) {
            ownerObj.callback.onDownloadProgress(ownerObj.currentFrame + 1, ownerObj.totalFrames);
        }
    }
}
