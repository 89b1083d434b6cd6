/*
 * Defines the adapter contract: register a listener, then start and stop adapting. Results come
 * back through the listener's completion, information and progress callbacks, using codes 0, -1
 * and -2.
 */
package com.landicorp.robert.comm.adapter;

public abstract class CommAdapter {
    public static final int RESULT_ADAPTER_FAIL = -1;
    public static final int RESULT_ADAPTER_INTERRUPT = -2;
    public static final int RESULT_ADAPTER_SUCCESS = 0;

    public abstract boolean registerAdapterListener(CommAdapter.ICommAdapterListener commAdapterListener);

    public abstract boolean startAdapt();

    public abstract void stopAdapt();

    public interface ICommAdapterListener {
        void onComplete(int errcode, Object data);

        void onInformation(String msg, Object data);

        void onProgress(double progress);
    }
}
