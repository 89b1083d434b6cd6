/*
 * Runs an audio-jack link to an attached device. Open picks the MH or F2F settings and starts the
 * play, decode, receive, send and listener threads. Close stops them in turn and restores the
 * media volume that was saved at open. The public send calls check a packet type and post it as a
 * message to CCtrlSendHandler, whose thread packs, plays and waits for replies. CCtrlRecvThread
 * unpacks decoded frames and hands results to that sender through mHandoutNotifyQueue, and every
 * listener callback is posted to CCtrlListenHandler and runs on that handler's own thread. The
 * public methods synchronize on the controller, so Open, Close and the send calls do not run at
 * the same time on one controller.
 */
package com.landicorp.robert.comm.control;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.landicorp.robert.comm.link.CRoutineHandler;
import com.landicorp.robert.comm.link.CommPackage;
import com.landicorp.robert.comm.link.DecodeThread;
import com.landicorp.robert.comm.link.PlayThread;
import com.landicorp.robert.comm.link.SyncQueue;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.robert.comm.setting.CSettingFactory;
import com.landicorp.util.Logger;

/**
 * 通讯控制类,可以发送不同命令到下位机，也提供了对读取的数据的处理与回调
 */
public class CCommController {
	/**
	 * . 声明 下位机数据解析后回调接口 . 参数 data 解析后得到的数据 . 返回值 无
	 */
	protected ICommControllerListener mListener = null;

	/**
	 * . 声明 等待子线程(播放/解码)退出时间 . 参数 无 . 返回值 无
	 */
	protected final static int SLEEP_TIME_JOIN_THREADEXIT = 10 * 1000;

	/**
	 * . 声明 应用的 Context 上下文,主要获取AudioManager.
	 */
	protected Context mContext = null;
	/**
	 * . 声明 音频管理器服务,除了为了获取对象外,也利用可以获取是否插入设备.
	 */
	protected AudioManager mAudioManager = null;

	/**
	 * . 声明 监听回调在子线程的Handler
	 */
	protected Handler mListenHandler = null;
	/**
	 * . 声明 监听回调在子线程
	 */
	protected HandlerThread mListenThread = null;

	/**
	 * . 声明 播放线程
	 */
	protected PlayThread mPlayThread = null;
	/**
	 * . 声明 解码线程
	 */
	protected DecodeThread mDecodeThread = null;
	/**
	 * . 声明 通信参数设置对象
	 */
	protected CSetting mSetting = null;

	/**
	 * . 声明 线程之间的日常回调Handler，运于主线程
	 */
	protected Handler mRoutiHandler = null;

	/**
	 * . 声明 Controller是否已经打开.
	 */
	protected boolean mHaveOpened = false;

	/**
	 * . 声明 发送子线程，响应所有接口的发送
	 */
	protected HandlerThread mSendThread = null;

	/**
	 * 处理所有的发送命令
	 */
	protected CCtrlSendHandler mSendHandler = null;

	/**
	 * The background接收线程，接收解码缓存中的数据,解包处理,并存放应答/回复数据到发送队列
	 */
	protected CCtrlRecvThread mRecvThread = null;

	/**
	 * ack队列，发送子线程在等待ack包时，通过这个队列进行通信.
	 */
	protected SyncQueue mHandoutNotifyQueue = new SyncQueue();

	/**
	 * . 监听回调时的保护锁.主要用于异步关闭控制类时，禁止回调监听.
	 */
	protected Object mListenerProtectLock = new Object();

	public synchronized boolean isOpened() {
		return mHaveOpened;
	}

	/**
	 * . 打开激活控制类，加载相应参数，然后初始化Play,Record,audio等功能准备工作，以便能顺利进行数据通信.
	 * 
	 * . .
	 * 
	 * @param audioCommParam
	 *            通信参数
	 * @param cx
	 *            当前应用的上下文 Context
	 * @param l
	 *            监听回调接口，用于返回读取下位机的结果
	 * @param project
	 *            通讯项目类型，决定使用MH或F2F的参数设置
	 * @return 返回错误代码
	 * 
	 * @see CCommController
	 * @see Close
	 */
	public synchronized int Open(AudioCommParam audioCommParam, Context cx,
			ICommControllerListener l, CommProject project) {
		// A null listener or context throws before any state changes. An already open controller
		// is closed first, so calling Open twice restarts every thread with the new parameters.
		// When init returns nonzero, the threads it started are released and the controller stays
		// closed.
		int iErr = 0;
		if (l == null || cx == null) {
			throw new IllegalArgumentException(
					"CCommController : Open arguments are invalid ; listener="
							+ l + " cx=" + cx);
		}
		if (mHaveOpened) {
			/** . 如果已经打开，只是静默关闭控制类. */ 
			this.Close();
		}
		iErr = init(audioCommParam, cx, l, project);
		if (iErr == ERROR_SUCCESS) {
			mHaveOpened = true;
		} else {
			this.release();
			mHaveOpened = false;
		}
		return iErr;
	}

	/**
	 * Sets STREAM_MUSIC without flags. If the level read back differs from the target, it steps
	 * one unit at a time with adjustStreamVolume, where 1 raises and -1 lowers. For example, a
	 * target of 15 read back as 13 gives two raise steps. Any mismatch left after that is only
	 * logged.
	 */
	private void setSysMediaVolume(int muteVolume) {
		if (mAudioManager == null)
			return;
		if (muteVolume == mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC))
			return;
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, muteVolume, 0);
		int currentVol = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// If the volume was not applied exactly, step it towards the target.
		if (currentVol != muteVolume) {
			int fixNum = Math.abs(currentVol - muteVolume);
			int direction = currentVol < muteVolume ? 1 : -1;
			for (int i = 0; i < fixNum; i++) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						direction, 0);
			}
		}
		currentVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVol != muteVolume) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"setMediaStreamVolumn fail." + muteVolume);
		}
	}

	/**
	 * Called by the send handler before every play attempt, so frames go out at the stream's
	 * maximum level.
	 */
	protected void initSysMediaVolumn() {
		if (mAudioManager == null)
			return;
		setSysMediaVolume(mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"initSysMediaVolumn complete.");
	}

	/**
	 * Holds the level read by init before anything changes it, and release puts it back. It stays
	 * 0 if no AudioManager was obtained.
	 */
	protected int mPreSysMediaVolume = 0;

	protected void saveCurrentSysMediaVolumn() {
		if (mAudioManager == null)
			return;
		mPreSysMediaVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	protected void restoreSysMediaVolumn() {
		if (mAudioManager == null)
			return;
		setSysMediaVolume(mPreSysMediaVolume);
	}

	/**
	 * The order of steps matters here. The volume is saved before sending can raise it. Threads
	 * are marked daemon before start, because setDaemon throws on a started thread. Each
	 * HandlerThread's handler is built only after start, because getLooper waits for that thread's
	 * looper. A nonzero return leaves the started threads running, and Open then calls release.
	 */
	protected int init(AudioCommParam audioCommParam, Context cx,
			ICommControllerListener l, CommProject project) {
		mContext = cx;
		/** . 获取音频管理源. */ 
		mAudioManager = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		/** . 存放当前系统音量. */ 
		saveCurrentSysMediaVolumn();
		/** . 赋值输入的监听回调接口. */ 
		synchronized (mListenerProtectLock) {
			mListener = l;
		}
		// Any project other than PRJ_COMM_MH, null included, gets the F2F settings.
		if (CommProject.PRJ_COMM_MH == project)
			mSetting = CSettingFactory.MHCreate(audioCommParam);
		else
			mSetting = CSettingFactory.F2FCreate(audioCommParam);

		/** . 创建通讯路由器 . */
		mRoutiHandler = new CCtrlRoutineHandler(this,
				Looper.getMainLooper());
		// The routine handler is bound to the main looper, so play and record events from the link
		// threads are handled on the main thread.
		mSetting.setRoutineHandler(mRoutiHandler);
		mPlayThread = mSetting.getPlayThread();
		mDecodeThread = mSetting.getDecodeThread();

		mPlayThread.setDaemon(true);
		mDecodeThread.setDaemon(true);

		/** . 监听线程 . */
		mListenThread = new HandlerThread(
				"Robert.CCommController.ListenThread");
		mListenThread.setDaemon(true);
		mListenThread.start();
		mListenHandler = new CCtrlListenHandler(this,
				mListenThread.getLooper());

		/** . 发送线程 . */ 
		mSendThread = new HandlerThread("Robert.CCommController.SendThread");
		mSendThread.setDaemon(true);
		mSendThread.start();
		mSendHandler = new CCtrlSendHandler(this,
				mSendThread.getLooper());

		// Raises the send thread's scheduling priority, addressed by its thread id, above the
		// default.
		Process.setThreadPriority(mSendThread.getThreadId(),
				Process.THREAD_PRIORITY_MORE_FAVORABLE);

		/** . The background receiver process . */
		mRecvThread = new CCtrlRecvThread(this);
		mRecvThread.setDaemon(true);
		mRecvThread.start();

		/** . 播放线程Reset并启动 . */ 
		mPlayThread.Reset();
		// The play thread is reset before it starts. The receive thread, already running, resets
		// the decode thread at the top of its own run.
		mPlayThread.start();
		mDecodeThread.start();

		/**
		 * . 开始播放/记录 .
		 */
		if (!mPlayThread.ResumePlay())
			return ERROR_CTRL_AUDIOTRACK_INIT;

		// Playback has already been resumed here, so if recording fails, Open's call to release is
		// what stops the play thread.
		if (!mDecodeThread.ResumeDecode())
			return ERROR_CTRL_AUDIORECORD_INIT;

		return ERROR_SUCCESS;
	}

	/**
	 * 
	 * . 释放通讯资源并停止所有线程 . .
	 * 
	 * @see Open
	 */
	protected void release() {
		// Stops the threads in this order: decode, send, receive, play, and then quits the
		// listener looper. Each join waits at most SLEEP_TIME_JOIN_THREADEXIT milliseconds, so a
		// thread that does not end delays release by up to 10 seconds instead of blocking it.
		if (mDecodeThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release decodeThread");
			mDecodeThread.Stop();
			try {
				mDecodeThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mSendThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release sendThread");
			// Quitting the looper drops any send messages still queued. Exit then interrupts the
			// send thread and posts REQ_EXIT, so a send waiting on the notify queue returns.
			mSendHandler.getLooper().quit();
			mSendHandler.Exit();
			try {
				mSendThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mRecvThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release recvThread");
			mRecvThread.Exit();
			try {
				mRecvThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mPlayThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release playThread");
			mPlayThread.Flush();
			mPlayThread.Stop();
			try {
				mPlayThread.join(SLEEP_TIME_JOIN_THREADEXIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mListenThread != null) {
			Logger.shareInstance().writeLog("I-CCommController.txt",
					"ready release listenThread");
			// The listener thread is only told to quit and is not joined, so a callback already
			// running may finish after release returns.
			mListenThread.getLooper().quit();
		}

		// Release all the thread.
		mPlayThread = null;
		mDecodeThread = null;
		mSendHandler = null;
		mSendThread = null;
		mRecvThread = null;

		// Puts back the level saved in init, undoing the maximum volume set for sending.
		restoreSysMediaVolumn();
		mContext = null;

		Logger.shareInstance().writeLog("I-CCommController.txt",
				"ready wait listenThread quit");

		// Cleared under the same lock that CCtrlListenHandler holds while it reads the listener,
		// so no callback that starts after this point reaches the old listener.
		synchronized (mListenerProtectLock) {
			mListener = null;
		}

		Logger.shareInstance().writeLog("I-CCommController.txt",
				"release complete.");
	}

	/**
	 * Treats a wired headset as the device. Before init there is no AudioManager, and the answer
	 * is false.
	 */
	protected boolean checkDeviceExist(){
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"checkDeviceExist");
		if (mAudioManager != null)
			return mAudioManager.isWiredHeadsetOn();
		else
			return false;
	}

	/**
	 * . 清除通讯命令队列.
	 * 
	 * . .
	 * 
	 */
	protected void flushForSend() {
		// Does nothing while closed. The send handler uses the packet type byte as its message
		// code, so removing each non-'A'/'N' type clears every queued command. A command that is
		// already sending is ended by the REQ_EXIT pushed below, which wakes its wait on the
		// notify queue.
		if (!mHaveOpened) {
			return;
		}
		for (byte pt : CommPackage.COMMPACKTYPE) {
			/** . 'A'(ACK) 与 'N'(NAK) 不在发送队列中 . */
			if (pt != 'A' && pt != 'N') {
				if (mSendHandler != null) {
					mSendHandler.removeMessages(pt);
				}
			}
		}

		if (mHandoutNotifyQueue != null) {
			mHandoutNotifyQueue.increase(new HandoutNotify(this,
					HandoutNotify.REQ_EXIT,
					HandoutNotify.PARAM_INVALID,
					HandoutNotify.PARAM_INVALID, null));
		}
	}

	/**
	 * . 关闭控制类.
	 * 
	 * . .
	 * 
	 */
	public synchronized void Close() {
		if (!mHaveOpened) {
			return;
		}
		release();
		mHaveOpened = false;
	}

	/**
	 * 发送Parameter command
	 */
	public synchronized int SendParameter() {
		// Builds the 'P' payload. Byte 0 is 0 and byte 7 is 1. Bytes 1-2, 3-4, 5-6 and 8-9 hold
		// the play baud rate, record baud rate, output voltage and maximum frame length, each as a
		// big-endian 16-bit value. The model name follows from byte 10. A rate of 9600 is 0x2580
		// and goes out as 0x25 then 0x80; the byte cast drops any higher bits.
		byte[] data = null;

		// getBytes uses the platform default charset.
		byte[] btModel = Build.MODEL.getBytes();
		int modelBtLen = btModel.length;
		/** . 10字节参数 + 机型名称，总长度不超过64字节 . */
		int dataLen = modelBtLen + 10;
		// Caps the payload at 64 bytes by trimming the model name. For example, a 60-byte name
		// gives 70 bytes, so 6 are cut, leaving 54 name bytes and 64 bytes in all.
		if (dataLen > 64) {
			int pendingDecreaseSize = dataLen - 64;
			if (modelBtLen - pendingDecreaseSize < 0) {
				Logger.shareInstance().writeLog("I-CCommController.txt",
						"SendParameter model len is negative!");
				// -3000 is the same value as ERROR_CTRL_UNKNOWE.
				return -3000;
			} else {
				dataLen -= pendingDecreaseSize;
				modelBtLen -= pendingDecreaseSize;
			}
		}

		data = new byte[dataLen];

		/** .  add 1 byte len . */ 
		data[0] = 0;

		/** .  Encode Send Baud Rate to byte arrays */ 
		data[1] = (byte) (mSetting
				.getPlayBaudRate() >> 8);
		data[2] = (byte) mSetting
				.getPlayBaudRate();

		/** .  Encode Receive Baud Rate to byte arrays */ 
		data[3] = (byte) (mSetting
				.getRecordBaudRate() >> 8);
		data[4] = (byte) mSetting
				.getRecordBaudRate();

		/** .  Encode Output voltage to baud arrays */ 
		data[5] = (byte) (mSetting
				.getDeviceOuputVoltage() >> 8);
		data[6] = (byte) mSetting
				.getDeviceOuputVoltage();

		/** .  Encode Wiget ID to byte arrays */ 
		data[7] = 1;

		/** .  Encode Max Packet length to byte arrays */ 
		data[8] = (byte) (mSetting
				.getFrameMaxLength() >> 8);
		data[9] = (byte) mSetting
				.getFrameMaxLength();

		System.arraycopy(btModel, 0, data, 10, modelBtLen);

		// Sent through SendNow, so any queued or in-progress command is dropped first.
		return SendNow((byte) 'P', data);
	}

	/**
	 * 发送命令的接口
	 */
	public synchronized int SendData(byte[] data) {
		return SendNow((byte) 'D', data);
	}

	/**
	 * 发送Cancel command
	 */
	public synchronized int SendCancel() {
		return SendNow((byte) 'C', null);
	}

	/**
	 * 发送Shutdown command
	 */
	public synchronized int SendShutDown() {
		return SendNow((byte) 'S', null);
	}

	/**
	 * Returns false while closed. When enabled, the send handler retries each sub-frame up to
	 * three times; when disabled, the first failed wait ends the send with an error.
	 */
	public synchronized boolean EnableRetry(boolean enable) {
		if (mHaveOpened && mSendHandler != null) {
			mSendHandler.enableRetry(enable);
			return true;
		}
		return false;
	}

	/** return the Controller state. */
	public synchronized CTRL_STATE GetCurrentState() {
		// Reports STATE_SENDING only while a command message is still waiting in the send queue.
		// hasMessages does not see the message whose handleMessage is running, so a command in the
		// middle of playback reads as STATE_IDLE.
		if (!mHaveOpened) {
			return CTRL_STATE.STATE_CLOSE;
		}
		for (byte pt : CommPackage.COMMPACKTYPE) {
			if (pt != 'A' && pt != 'N') {
				if (mSendHandler.hasMessages(pt)) {
					return CTRL_STATE.STATE_SENDING;
				}
			}
		}

		return CTRL_STATE.STATE_IDLE;
	}

	/**
	 * flush all the commands
	 */
	public synchronized void flushSending() {
		flushForSend();
	}

	public synchronized boolean isDevicePresent() {
		Logger.shareInstance().writeLog("I-CCommController.txt",
				"isDevicePresent");
		return checkDeviceExist();
	}

	/**
	 * 发送命令的方法
	 * 待发送队列
	 */
	public synchronized int Send(byte type, byte[] data) {
		// Returns an error code without queuing in three cases: the controller is closed, no
		// headset is reported, or the type is missing from CommPackage.COMMPACKTYPE or is 'A' or
		// 'N'. For example, Send('A', x) stops at the matching entry with typeLegal false and
		// returns ERROR_CTRL_ILLEGALARGUMENTS. ERROR_SUCCESS only means the command was queued;
		// its outcome arrives later through the listener.
		int err = ERROR_SUCCESS;
		if (!mHaveOpened) {
			return ERROR_CTRL_UNOPEN;
		}
		if (!checkDeviceExist()) {
			return ERROR_CTRL_NODEVICEDETECTED;
		}
		boolean typeLegal = false;
		for (byte pt : CommPackage.COMMPACKTYPE) {
			if (pt == type) {
				if (pt != 'A' && pt != 'N') {
					typeLegal = true;
				}
				break;
			}
		}

		if (!typeLegal) {
			return ERROR_CTRL_ILLEGALARGUMENTS;
		}

		byte[] sendData = null;
		if (data != null) {
			// The payload is copied, so later changes by the caller do not alter the queued
			// command.
			sendData = data.clone();
		}

		// what carries the packet type and obj carries the payload copy, which may be null. The
		// send thread handles these messages one at a time in order.
		Message msg = mSendHandler.obtainMessage(type, sendData);

		msg.sendToTarget();

		return err;
	}

	/**
	 * 清除队列并发送命令
	 */
	public synchronized int SendNow(byte type, byte[] dt) {
		// Drops queued commands and ends the current one before queuing this one, so the newest
		// command replaces earlier ones instead of waiting behind them.
		int iRtn = ERROR_SUCCESS;
		/** . flush the last command . */
		flushSending();
		iRtn = Send(type, dt);
		return iRtn;
	}

	// return SUCCESS
	public final static int ERROR_SUCCESS = 0;
	// ACK of the sent data was wrong.
	public final static int ERROR_CTRL_SEND_DATA_FAIL = -1;
	// timed out waiting for the ACK of the sent data.
	public final static int ERROR_CTRL_SEND_DATA_TIMEOUT = -2;
	// AudioTrack write data fail.
	public final static int ERROR_CTRL_AUDIOTRACK_WRITE = -3;
	// AudioRecord read data fail.
	public final static int ERROR_CTRL_AUDIORECORD_READ = -4;
	// Initial or startup AudioRecord fail.
	public final static int ERROR_CTRL_AUDIORECORD_INIT = -5;
	// Initial AudioTrack fail.
	public final static int ERROR_CTRL_AUDIOTRACK_INIT = -6;
	// have not open controller yet.
	public final static int ERROR_CTRL_UNOPEN = -7;
	// Illegal arguments
	public final static int ERROR_CTRL_ILLEGALARGUMENTS = -8;
	// can not keep have audioFocus
	public final static int ERROR_CTRL_LOSSAUDIOFOCUS = -9;
	// the device is not detected
	public final static int ERROR_CTRL_NODEVICEDETECTED = -10;
	// unpack package fail.
	public final static int ERROR_CTRL_UNPACK = -11;
	// unknown
	public final static int ERROR_CTRL_UNKNOWE = -3000;

	/**
	 * . 错误描述信息表
	 * 
	 */
	protected final static String STR_ERROR_AUDIOTRACK_INIT = "Initial or start AudioTrack occur error.";

	protected final static String STR_ERROR_AUDIORECORD_INIT = "Initial or start AudioRecord occur error.";

	protected final static String STR_ERROR_AUDIORECORD_READ = "AudioRecord record data fail.";

	protected final static String STR_ERROR_AUDIOTRACK_WRITE = "AudioTrack write data fail.";

	protected final static String STR_ERROR_SEND_WAIT_ACK_TIIMEOUT = "Wait ack of sended sub data timeout.";

	protected final static String STR_ERROR_SEND_DEAL_ACK_ERROR = "Deal with ACK of sended sub data wrong.";

	protected final static String STR_ERROR_NODEVICEDETECTED = "No device detected.";

	protected final static String STR_ERROR_LOSSAUDIOFOCUS = "Can't keep holding the AudioFocus.";

	protected final static String STR_ERROR_UNPACK = "Unpack data failure.";

	protected final static String STR_ERROR_UNKNOW = "Unknow error.";

	/**
	 * The values returned by GetCurrentState.
	 */
	public enum CTRL_STATE {
		STATE_SENDING, STATE_IDLE, STATE_CLOSE;
	}

	/**
	 * Selects the MH or F2F settings in init.
	 */
	public enum CommProject {
		PRJ_COMM_F2F, PRJ_COMM_MH
	}

	/**
	 * . 监听回调 ListenerCallback
	 * 
	 * . 接口回调所有通过 audio jack 返回的消息
	 * 
	 */
	public interface ICommControllerListener {
		/**
		 * . 执行发送后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param packType
		 *            发送的command
		 */
		public void onSend(byte packType);

		/**
		 * . 读取下位机parameter后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param data
		 *            返回的参数设置数据
		 */
		public void onParameter(byte[] data);

		/**
		 * . 读取下位机数据后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param data
		 *            返回的数据.
		 */
		public void onData(byte[] data);

		/**
		 * . 读取下位机shutdown后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param data
		 *            返回的数据
		 */
		public void onShutdown(byte[] data);

		/**
		 * . 读取下位机cancel后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param data
		 *            返回的数据
		 */
		public void onCancel(byte[] data);

		/**
		 * . Callback function after receiving a message frame from the device .
		 * 
		 * . .
		 * 
		 * @param data
		 *            the received message data
		 */
		public void onMessage(byte[] data);

		/**
		 * . 操作出错后回调接口Callback .
		 * 
		 * . .
		 * 
		 * @param error
		 *            回调错误值.
		 * @param description
		 *            错误描述.
		 */
		public void onError(int error, String description);

		/**
		 * device plugged for the interface callback
		 */
		public void onDevicePlugged();

		/**
		 * device unplugged for the interface callback
		 */
		public void onDeviceUnplugged();
	}

	/**
	 * HandoutNotify
	 * 
	 * 
	 */
	public static class HandoutNotify {
		/** . 成功 . */ 
		public static final int REQ_SUCC = 0;

		/** . write失败 . */ 
		public static final int REQ_WRITE_FAIL = 1;

		/** . 读失败 . */ 
		public static final int REQ_READ_FAIL = 2;

		/** . 退出 . */ 
		public static final int REQ_EXIT = 3;

		/** . 无效参数 . */ 
		public static final int PARAM_INVALID = -1;

		/**
		 * One of REQ_SUCC, REQ_WRITE_FAIL, REQ_READ_FAIL or REQ_EXIT.
		 */
		private int reqResult;
		/**
		 * Frame number of the received frame, or PARAM_INVALID.
		 */
		private int packNum;
		/**
		 * Packet type byte widened to int, or PARAM_INVALID.
		 */
		private int packType;
		/**
		 * Unpacked payload for REQ_SUCC; the exit notices built here pass null.
		 */
		private byte[] packData;

		/** controller 所属控制类，未被使用 */
		public HandoutNotify(CCommController controller, int result, int type, int num, byte[] data) {
			reqResult = result;
			packType = type;
			packNum = num;
			packData = data;
		}

		public int GetPackNum() {
			return packNum;
		}

		public byte[] GetPackData() {
			return packData;
		}

		public int GetRequest() {
			return reqResult;
		}

		public int GetPackType() {
			return packType;
		}
	}

	/**
	 * The handler executes all the routine event during the communitation processing,
	 */
	public static class CCtrlRoutineHandler extends CRoutineHandler {
		/**
		 * Installed into the settings object as its routine handler and bound to the main looper.
		 */
		private CCommController mController;

		public CCtrlRoutineHandler(CCommController controller, Looper looper) {
			super(looper);
			mController = controller;
		}

		/**
		 * . Do something in routine stage . . In this lib Just handle a already
		 * written frame in play queue to music.
		 * 
		 * @param msg
		 *            the array of data and packet information.
		 */
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			// Only record and play init failures reach the listener. They are posted to the listen
			// handler as ONERROR, with the error code in arg1 and the description in obj. Write
			// events are only logged.
			switch (msg.what) {

			/** EVENT_PLAY_WRITE_COMPLETE, Send From Player */
			case 0:

				Logger.shareInstance().writeLog("I-CCommController.txt",
						"CCtrlRoutineHandler - EVENT_PLAY_WRITE_COMPLETE");
				// A completion with arg1 of -1, 'A' or 'N' returns quietly, and any other type is
				// logged. Neither case notifies the listener.
				if (msg.arg1 == -1
						|| msg.arg1 == 'A'
						|| msg.arg1 == 'N') {
					return;
				}
				Logger.shareInstance()
				.writeLog("I-CCommController.txt",
						"EVENT_PLAY_WRITE_COMPLETE - write ok but no send to listenHandler!");
				return;

			/** EVENT_PLAY_WRITE_FAIL, track写失败只记录日志 */
			case -1:

				Logger.shareInstance().writeLog("I-CCommController.txt",
						"CCtrlRoutineHandler - EVENT_PLAY_WRITE_FAIL");
				break;

			/** EVENT_RECORD_INIT_FAIL */
			case -2:
				Logger.shareInstance()
				.writeLog("I-CCommController.txt",
						"CCtrlRoutineHandler - EVENT_RECORD_INIT_FAIL:"
								+ CCommController.STR_ERROR_AUDIORECORD_INIT);
				Message errRc = mController.mListenHandler.obtainMessage(
						CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
						CCommController.ERROR_CTRL_AUDIORECORD_INIT, 0,
						CCommController.STR_ERROR_AUDIORECORD_INIT);
				errRc.sendToTarget();
				break;

			/** EVENT_PLAY_INIT_FAIL */
			case -4:
				Logger.shareInstance()
				.writeLog("I-CCommController.txt",
						"CCtrlRoutineHandler - EVENT_PLAY_INIT_FAIL:"
								+ CCommController.STR_ERROR_AUDIOTRACK_INIT);
				Message errWt = mController.mListenHandler.obtainMessage(
						CCtrlListenHandler.LISTEN_CALLBACK_ONERROR,
						CCommController.ERROR_CTRL_AUDIOTRACK_INIT, 0,
						CCommController.STR_ERROR_AUDIOTRACK_INIT);
				errWt.sendToTarget();
				break;

			default:
				break;
			}
		}
	}
}
