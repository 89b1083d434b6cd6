/*
 * Turns channel events into messages that carry an AudioJackCallBackParams, then replays them on
 * this handler's looper by calling the matching CommunicationCallBack method. Each PostMessageFor
 * method builds the params, fills only the fields its event needs (data for progress and receive,
 * code and details for error) and queues the message; handleMessage dispatches on what.
 */
package com.landicorp.emv.comm.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs client callbacks on the callback thread's looper, one at a time in posting order, outside
 * lock and off the controller threads.
 */
public class AudioJackCallBackHandler extends Handler
{
    /**
     * These values are the message what; handleMessage's switch matches on the same constants.
     */
    public static final int CALLBACK_ON_SENDOK = 1;
    public static final int CALLBACK_ON_PROGRESS = 2;
    public static final int CALLBACK_ON_RECEIVE = 3;
    public static final int CALLBACK_ON_TIMEOUT = 4;
    public static final int CALLBACK_ON_ERROR = 5;

    /**
     * Each Post method captures the callback at post time, so changing callBack later does not
     * redirect queued messages.
     */
    public void PostMessageForSendOK(CommunicationCallBack cb)
    {
        Message msg = obtainMessage(CALLBACK_ON_SENDOK, new AudioJackCallBackParams(this, cb));
        msg.sendToTarget();
    }

    public void PostMessageForProgress(byte[] data, CommunicationCallBack cb)
    {
        Message msg = obtainMessage(CALLBACK_ON_PROGRESS, new AudioJackCallBackParams(this, cb));
        ((AudioJackCallBackParams)msg.obj).data = data;
        msg.sendToTarget();
    }

    public void PostMessageForReceive(byte[] data, CommunicationCallBack cb)
    {
        Message msg = obtainMessage(CALLBACK_ON_RECEIVE, new AudioJackCallBackParams(this, cb));
        ((AudioJackCallBackParams)msg.obj).data = data;
        msg.sendToTarget();
    }

    public void PostMessageForError(int code, String details, CommunicationCallBack cb)
    {
        Message msg = obtainMessage(CALLBACK_ON_ERROR, new AudioJackCallBackParams(this, cb));
        ((AudioJackCallBackParams)msg.obj).code = code;
        ((AudioJackCallBackParams)msg.obj).details = details;
        msg.sendToTarget();
    }

    public void PostMessageForTimeout(CommunicationCallBack cb)
    {
        Message msg = obtainMessage(CALLBACK_ON_TIMEOUT, new AudioJackCallBackParams(this, cb));
        msg.sendToTarget();
    }

    /**
     * mgr is not kept; only the looper decides which thread runs the callbacks.
     */
    public AudioJackCallBackHandler(AudioJackManager mgr, Looper looper)
    {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg)
    {
        // Handler's own handleMessage is empty, so this call has no effect.
        super.handleMessage(msg);

        // Any message posted without params, such as one obtained directly rather than through a
        // Post method, is dropped below.
        AudioJackCallBackParams cbParams = (AudioJackCallBackParams)msg.obj;
        // Messages without parameters or without a callback are dropped, and unknown message types
        // are ignored.
        if (cbParams == null)
            return;

        if (cbParams.cb == null)
            return;

        switch(msg.what) {
            case CALLBACK_ON_SENDOK:
                cbParams.cb.onSendOK();
                break;
            case CALLBACK_ON_PROGRESS:
                cbParams.cb.onProgress(cbParams.data);
                break;
            case CALLBACK_ON_RECEIVE:
                cbParams.cb.onReceive(cbParams.data);
                break;
            case CALLBACK_ON_TIMEOUT:
                cbParams.cb.onTimeout();
                break;
            case CALLBACK_ON_ERROR:
                cbParams.cb.onError(cbParams.code, cbParams.details);
                break;
            default:
                break;
        }
    }
}
