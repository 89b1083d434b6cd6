/*
 * When run, reports DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE to the given download's callback, and makes
 * no call when the callback is null.
 */
package com.landicorp.download;

final class ErrorNotifierMinus18 extends Thread {
    ErrorNotifierMinus18(download ownerInstance) {
        downloadObj = ownerInstance;
    }
    private download downloadObj;

    @Override
    public final void run() {
        if (downloadObj.callback != null) {
            downloadObj.callback.onDownloadError(download.DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE);
        }
    }
}
