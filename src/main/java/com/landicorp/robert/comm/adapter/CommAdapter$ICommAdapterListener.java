package com.landicorp.robert.comm.adapter;

/**
 * Receives an adapter's completion result, information messages and progress updates.
 */
public interface CommAdapter$ICommAdapterListener {
    void onComplete(int i, Object obj);

    void onInformation(String str, Object obj);

    void onProgress(double d);
}
