/*
 * Singleton audio jack manager that keeps the inherited behaviour but swaps in an
 * AudioMHCommAdapter and opens the controller for the PRJ_COMM_MH project.
 */
package com.landicorp.rp150x.comm.api;

import android.content.Context;

import com.landicorp.robert.comm.adapter.AudioMHCommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.setting.AudioCommParam;

public class AudioJackManager extends com.landicorp.emv.comm.api.AudioJackManager {
    private static AudioJackManager instance = null;
    /**
     * Builds the adapter from the controller and context set up by the superclass constructor,
     * then registers this manager as the adapter's listener.
     */
    protected AudioJackManager( Context context) {
        super(context);
        mAudioCommAdapter = new AudioMHCommAdapter(mCommController,mContext);
        mAudioCommAdapter.registerAdapterListener(this);
    }

    @Override
    protected int openAJDevice(AudioCommParam commParam,Context context, CCommController.ICommControllerListener listener){
        return   mCommController.Open(commParam,context,listener, CCommController.CommProject.PRJ_COMM_MH);
    }

    /**
     * Only releases resources through closeResource; the static instance is not cleared here.
     */
    @Override
    public synchronized void closeDevice() {
        closeResource();
    }

    /**
     *
     * @param context application android context
     * @return the shared instance, or null if none exists yet and context is null
     */
    public synchronized static AudioJackManager getInstance(  Context context) {
        // The context is used only to create the instance on the first call; later calls return
        // the stored instance and ignore it.
        if(instance != null){
            return instance;
        }else if(context != null){
            instance = new AudioJackManager(context) ;
            return instance;
        }
        return null;
    }
    /**
     * Never creates an instance, so it returns null until getInstance(Context) has succeeded once.
     */
    public synchronized static AudioJackManager getInstance() {
        if(instance != null){
            return instance;
        }

        return null;
    }
}
