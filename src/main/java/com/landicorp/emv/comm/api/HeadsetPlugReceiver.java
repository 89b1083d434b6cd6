/*
 * Tracks whether a headset with a microphone is plugged in, using the state and microphone int
 * extras of each intent it receives, and tells one listener when that flips. onReceive turns the
 * extras into true or false and passes them to setDetected, which drops repeats before calling the
 * listener. One shared instance is made lazily by getInstance.
 */
package com.landicorp.emv.comm.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 耳机插拔广播监听器
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

    private static HeadsetPlugReceiver instance = null;

    /**
     * 插拔音频口变化回调
     */
    public interface OnHeadsetDetechedChangeListener{
        /**
         * 插入音频设备
         * @param plugin 插入与否
         */
        void onHeadsetDetechedChanged(boolean plugin);
    }

    private OnHeadsetDetechedChangeListener listener = null;

    /**
     * 获取实例
     * @return 实例
     */
    public static final HeadsetPlugReceiver getInstance(){
        // Created on first call and reused after that; the private constructor leaves this as the
        // only way to get one.
        if (instance == null) {
            instance = new HeadsetPlugReceiver();
        }
        return instance;
    }
    
    private HeadsetPlugReceiver(){
    }
    
    /**
     * 标识状态
     */
    public boolean detected = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    	//get the different extra values from the intent
    	int microphone = intent.getIntExtra("microphone", -1);
    	// Both extras fall back to -1 when absent, which lands in the last branch as not detected.
    	int state = intent.getIntExtra("state", -1);
    	Log.d("HeadsetPlugReceiver", "STATE:"+state + " microphone:"+microphone);
    	// 只有带麦克风的设备插入才视为已检测到
        if(state == 1 && microphone == 1){
            Log.d("HeadsetPlugReceiver", "Plug!");
            setDetected(true);
        }
        else if(state == 0 && microphone == 1){
            Log.d("HeadsetPlugReceiver", "UnPlug!");
            setDetected(false);
        }
        else{
            Log.d("HeadsetPlugReceiver", "Not Mic!");  
            setDetected(false);
        }
    }
    
    
    /**
     * 设置变化回调
     * @param listeners 回调
     */
    public void setListener(OnHeadsetDetechedChangeListener listeners) {
    	// Resetting without notifying means the next plug intent reports true to the new listener
    	// even if a headset was already in.
    	detected = false;
		this.listener = listeners;
		Log.i("HeadsetPlugReceiver","set headsetDetechedChangeListener");
	}
    
    /**
     * 设置是否插入
     * @param b 插入与否
     */
    public void setDetected(boolean b) {
    	Log.i("HeadsetPlugReceiver","HeadsetPlugReceiver status change,detected:"+b+"  ,this.detected:"+detected);
    	// Repeated values are dropped, so two plug intents in a row notify the listener once.
    	if (detected == b) {
			return;
		}
    	detected = b;
    	
    	// The state is still recorded with no listener, so isDetected stays current.
    	if (this.listener == null) {
			return;
		}
    	
    	Log.i("HeadsetPlugReceiver","HeadsetPlugReceiver onHeadsetDetectedChangeListener");
		this.listener.onHeadsetDetechedChanged(detected);
	}

    /**
     * 是否插入
     * @return 是否插入
     */
    public boolean isDetected() {
		return detected;
	}

}
