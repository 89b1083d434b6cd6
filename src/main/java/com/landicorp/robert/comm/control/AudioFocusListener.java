/*
 * Reacts to any loss of audio focus by pausing the controller's audio path, as long as the
 * controller is open. Under the controller's lock it posts an error message to the listen handler,
 * flushes the send path, mutes, suspends and resets the play thread, suspends and resets the
 * decode thread, and then abandons focus. A focus gain does nothing here. Playback starts again
 * when Send regains focus.
 */
package com.landicorp.robert.comm.control;

import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Message;

import com.landicorp.util.Logger;

/**
 * 监听其他播放单元用AudioFocus的控制权
 */
final class AudioFocusListener implements OnAudioFocusChangeListener{
	/**
	 * The controller whose fields this listener reads and whose instance it locks.
	 */
	private CCommControllerEx controller;
	
	AudioFocusListener(CCommControllerEx argController){
		controller = argController;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
	        case AudioManager.AUDIOFOCUS_LOSS:
	        	case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: 
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: 
            	// Send is a synchronized method and the headset receiver locks the same object, so
            	// these three never interleave their changes to the play and decode threads.
            	synchronized(controller){
                    Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "AudioFocus Loss.");
	                // 失去AudioFocus后，通知错误并释放掉占有的资源
	                if (controller.mHaveOpened) {
		            	if (controller.mListenHandler != null) {
		                  		// Message 6 carries -9, which is the same code Send returns when
		                  		// it cannot get focus.
		                  		Message msg = controller.mListenHandler.obtainMessage(6, -9, 0, "Can't keep holding the AudioFocus.");
		                    	msg.sendToTarget();
	                   }
			            // 释放发送通道中的占用资源。
			            controller.flushForSend();
	
			            if (controller.mPlayThread != null) {
				            controller.mPlayThread.SetSoftMute();
				            controller.mPlayThread.SuspendPlay();
			                controller.mPlayThread.Reset();
	        	        }
	            	    if (controller.mDecodeThread != null) {
			                controller.mDecodeThread.SuspendDecode();
			                controller.mDecodeThread.Reset();
	                	}
			            if (controller.mAudioManager != null) {
				            // This instance is the one Send registered. The controller's field
				            // still points to it, so release or the next Send abandons it again.
				            controller.mAudioManager.abandonAudioFocus(this);
	        	        }
	                }
            	}
            	break;
	        }
	}
}
