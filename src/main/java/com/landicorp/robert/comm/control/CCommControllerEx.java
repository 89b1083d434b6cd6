/*
 * Extends the base controller with two additions: a headset and media-button broadcast receiver
 * that runs on its own HandlerThread, and audio-focus handling on SDK 8 and later. init calls the
 * parent first and sets up the thread and receiver only when the parent returns 0. release
 * unregisters the receiver, quits and joins the thread, abandons focus, and then calls the parent.
 * Send requests focus before every transmission and passes the data to the parent only when focus
 * is granted. The receiver and AudioFocusListener both lock this instance, stop the play and
 * decode threads, and rely on resumePlayback to restart them.
 */
package com.landicorp.robert.comm.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

/**
 * 继承于CCommController，是CCommController的拓展。<br>
 * 同时，还拓展了CCommController的以下功能：<br>
 * 1) 监听插入/拔出耳机广播，或者监听media事件。<br>
 * 2) 在Android2.2及以上平台，监听AudioFocusChange。<br>
 * 注意： <br>
 * 1)插入耳机广播、media事件，与本质的声音通讯状态是不同的，所以编码时不要直接依赖它们。<br>
 * 2)本类中，为了响应对应事件，用了同步的方式。这就要求编写代码的时候，注意可能得死锁问题。<br>
 * 3)由于AudioFocus机制不是很完备，所以，在Android2.2及以上平台上，建议只对MusicPlayer时占用AudioFocus（在用户使用录音机时进行占用也许更好）。<br>
 * 4)只要开始发送时，尝试占用AudioFocus，防止MusicPlayer这个内置应用占用。其他播放单元，我们无能为力。
 * <br>
 */
public class CCommControllerEx extends CCommController {

	// /////////////////////////////////   Member Variables   /////////////////////////////////////////////////////////////
	 
	// ////////////////////////////////Handset Intent Receiver//////////////////////////////////////////////////////////
	private HeadsetPlugReceiver headsetPlugReceiver = null;
	/**
	 * Built on handlerThread's looper and passed to registerReceiver, so onReceive runs on that
	 * thread rather than on the main thread.
	 */
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	/**
	 * 按SDK来划分的平台版本号
	 */
	protected int mPlatformSdkVer = android.os.Build.VERSION.SDK_INT;

	/**
	 * 用于监听系统抢占AudioFocus的对象。
     * 注意：为了适应2.2以前的版本，这里填写Object。这样，也避免了import时，找不到Class，无法完成链接的问题。
	 */
	private Object audioFocusListener = null;
	
	// /////////////////////////////////   Methods   /////////////////////////////////////////////////////////////
	 

	private HeadsetPlugReceiver registerHeadsetReceiver(Context context, Handler handler) {
		try {
			// One receiver handles both actions. Maximum priority places it early among receivers
			// of ordered broadcasts, so its abortBroadcast can keep a media button event from
			// lower-priority receivers.
			HeadsetPlugReceiver headsetReceiver = new HeadsetPlugReceiver(this);
			// 注册广播的过滤器
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            intentFilter.setPriority(Integer.MAX_VALUE);
			// The null permission means no sender permission is required. The handler argument
			// selects the thread that onReceive runs on.
			context.registerReceiver(headsetReceiver, intentFilter, null, handler);
			
			return headsetReceiver;
		} catch (Exception e) {
			e.printStackTrace();
			// On any registration failure this returns null. Release unregisters the receiver only
			// when it is non-null, and stops the thread whenever it exists.
			return null;
		} 
	}
	
	/**
	 * Undoes the pause applied on focus loss or unplug. It can optionally reset the play thread,
	 * then restores soft power, resumes play and resumes decoding, skipping any thread that is
	 * null. A plug-in calls it with a reset; Send calls it without one.
	 */
	final void resumePlayback(boolean needResetSonyFrame){
    	if(mPlayThread != null){
    		if(needResetSonyFrame)	mPlayThread.Reset();
        	mPlayThread.SetSoftPower();
        	mPlayThread.ResumePlay();
    	}
    	if(mDecodeThread != null){
    		mDecodeThread.ResumeDecode();
    	}
    }
	
	/**
	 * 初始化（直接使用父类）。<br>
	 * 初始化成功后，打开插入的广播接收。<br>
	 */
	@Override
	protected int init(AudioCommParam argSetting, Context argContext, CCommController.ICommControllerListener argListener, CCommController.CommProject argProj) {
		// When the parent's init fails, the thread and receiver stay null, so release skips them.
		int nRetCode = super.init(argSetting, argContext, argListener, argProj);
		if (nRetCode == 0) {
			handlerThread = new HandlerThread("Robert.CCommControllerEx.HeadsetThread");
			handlerThread.start();
			// getLooper waits until the started thread has created its looper, so the handler is
			// never built on a null looper.
			handler = new Handler(handlerThread.getLooper());
			headsetPlugReceiver = registerHeadsetReceiver(argContext, handler);
		}
		return nRetCode; 
	}
	
	/**
	 * 资源释放，除了父类，还包括：<br>
	 * 1)关闭插入的广播监听<br>
	 * 2)对于Android 2.2以上平台，取消AudioFocus的监听器<br>
	 */
	@Override
	protected void release() {
		// Both fields are checked because the thread exists even when registration failed and
		// returned null.
		if (headsetPlugReceiver != null || handlerThread != null) {
			if (headsetPlugReceiver != null) {
				try {
					mContext.unregisterReceiver(headsetPlugReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(handlerThread!=null) {
				// Quitting the looper ends the thread's loop so that join can return. join waits
				// at most 10 * 1000 ms, and release carries on after that even if the thread is
				// still running.
				handlerThread.getLooper().quit();

				//等待资源结束
				try {
					handlerThread.join(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			handler = null;
			handlerThread = null;
			headsetPlugReceiver = null;
		}
        // The cast to OnAudioFocusChangeListener happens only inside this version check.
        if(mPlatformSdkVer >= 8){//兼容2.2以前平台
            if(audioFocusListener != null){
                mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener) audioFocusListener);
                audioFocusListener = null;
            }
        }
		super.release();
	}
	
	/**
	 * 除了要进行父类方法所要做的事情，还要尝试占有AudioFocus。<br>
	 * 并且，为了能够正常进行通讯，应该在占有AudioFocus之后再进行。<br> 
	 */
	@Override
	public synchronized int Send(byte transType, byte[] data) {
		// An unopened controller returns -7 without touching audio focus.
		if (mHaveOpened) {
            boolean canSendData = false;
            if(mPlatformSdkVer < 8){//兼容2.2以前平台
                canSendData = true;
            }else{
                // Any earlier listener is abandoned before a new one is requested, so this
                // controller keeps at most one registration.
                if(audioFocusListener != null){
                    mAudioManager.abandonAudioFocus((OnAudioFocusChangeListener) audioFocusListener);
                }
                audioFocusListener = new AudioFocusListener(this);
                int hasGotFocus = mAudioManager.requestAudioFocus((OnAudioFocusChangeListener)audioFocusListener, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                // 1 is AudioManager.AUDIOFOCUS_REQUEST_GRANTED. Any other result makes Send return
                // -9 without sending anything. On a grant, playback and decoding resume without a
                // reset in case an earlier focus loss suspended them.
                if(1 == hasGotFocus){
                    canSendData = true;
                    //如果有人占用了，那么再夺回来。
                    resumePlayback(false);
                }
            }
            if(canSendData){
                return super.Send(transType, data);
            }else{
                return -9;
            }
		}else{
			return -7;
		}
	}

	/**
	 * Static, with an explicit controller reference, so it is created through the controller it
	 * acts on.
	 */
	public static class HeadsetPlugReceiver extends BroadcastReceiver {
		private CCommControllerEx controller;

		protected HeadsetPlugReceiver(CCommControllerEx argController) {
			super();
			controller = argController;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// Plug broadcasts that lack either the state or the microphone extra are ignored.
				if (intent.hasExtra("state") && intent.hasExtra("microphone")) {
					synchronized(controller){
						// A state of 1 counts as plugged in. While the controller is open, it
						// posts message 7 and resumes with a play-thread reset. Any other state is
						// treated as unplugged.
						if (intent.getIntExtra("state", 0) == 1) {
							if (controller.mHaveOpened) {
								if (controller.mListenHandler != null) {
									Message msg = controller.mListenHandler.obtainMessage(7);
									msg.sendToTarget();
								}
								controller.resumePlayback(true);
							}
							Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "device plugged.");
						} else {
							if (controller.mHaveOpened) {
								if (controller.mListenHandler != null) {
									// Runs only when the listen handler is set. It queues a
									// HandoutNotify with code 3 and then posts message 6 carrying
									// -10 followed by message 8. The flush and thread stops below
									// run either way, but unlike a focus loss, this path keeps
									// audio focus.
									controller.mHandoutNotifyQueue.increase(new CCommController.HandoutNotify(controller, 3, -1, -1,
											null));
									Message msg = controller
											.mListenHandler
											.obtainMessage(6,
													-10,
													0, "No device detected.");
									msg.sendToTarget();
									msg = controller.mListenHandler.obtainMessage(8);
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
							}
							Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "device unplugged.");
						}
					}
				}
			} else if(intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)){
                // Stops this ordered broadcast from reaching lower-priority receivers.
                abortBroadcast();
                Logger.shareInstance().writeLog("I-CCommControllerEx.txt", "media button.abortBroadcase.");
            }
		}
	};
	
}
