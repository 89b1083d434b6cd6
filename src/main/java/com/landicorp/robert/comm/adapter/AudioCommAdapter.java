/*
 * Searches for audio communication settings that let the phone exchange data reliably with an
 * attached device, by trying combinations of send volume, audio source, receive baud rate and
 * voltage. startAdapt starts a worker thread that runs overallTestTask. For each combination it
 * opens the controller at a workable sample frequency, sends the parameters and waits for the
 * device's answer, then repeats data exchanges with three packet sizes and scores the success
 * rate. The worker blocks on mWaitLock in waitfor, while the controller callbacks (onParameter,
 * onData, onError) set flags and wake it through signalfor. Progress, info and the final result go
 * as messages to a handler on its own HandlerThread, which calls the registered listener and, on
 * the last message, runs release.
 */
package com.landicorp.robert.comm.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * 适配控制器
 */
public class AudioCommAdapter
    extends CommAdapter
    implements CCommController.ICommControllerListener
{
	/**
	 * 通信控制器
	 */
	protected CCommController mController = null;
	
	/**
	 * 外部传递的context
	 */
	protected Context mContext = null;
	
	/**
	 * 适配器监听器
	 */
	protected CommAdapter.ICommAdapterListener mCommAdapterListener = null;
	
	/**
	 * 适配任务线程
	 */
	protected CommAdaptThread mCommAdaptThread = null;
	
	/**
	 * 适配器监听器句柄
	 */
	protected CommAdaptListenHandler mCommAdaptListenHandler = null;
	
	/**
	 * 适配器监听器句柄载体线程
	 */
	protected HandlerThread mCommAdaptListenHandlerThread = null;
	
	/**
	 * 适配任务锁
	 */
	protected Object mTestTaskLock = new Object();
	
	/**
	 * 最后一次通信产生的错误
	 */
	protected int mLastError = 0;
	
	/**
	 * 音频通信的参数
	 */
	protected AudioCommParam mCommParam = new AudioCommParam();
	
	/**
	 * 测试参数表
	 * 测试成功率、测试参数
	 */
	protected TreeMap mTestParamMap = new TreeMap();

	/**
	 * 测试报文的最大长度
	 */
	protected static final short TEST_EXCHANGE_SIZE_MAX = (short)512;
	
	/**
	 * 测试波特率
	 */
	protected static final short TEST_BAUDRATE_STANDARD = (short)3675;
	
	/**
	 * 测试报文的样本
	 */
	protected List mTestExchangeDataList = new ArrayList();
	/**
	 * The three samples are 512, 256 and 128 bytes long. initTestEnvironment fills them with
	 * random bytes plus a header and lists them in that order, so the longest packet is tested
	 * first.
	 */
	protected byte[] mTestExchangeData = new byte[TEST_EXCHANGE_SIZE_MAX];
	protected byte[] mTestExchangeDataHalf = new byte[TEST_EXCHANGE_SIZE_MAX / 2];
	protected byte[] mTestExchangeDataQuarter = new byte[TEST_EXCHANGE_SIZE_MAX / 4];
	
	/**音频采样率*/
	protected List mSampleFrequencyList = new ArrayList();
	
	/**接收波特率*/
	protected List mRecvBaudRateList = new ArrayList();
	
	/**接收电压*/
	protected List mVoltageList = new ArrayList();
	
	/**电压波形*/
	protected List mWaveList = new ArrayList();

	/**使用音频通道*/
	protected List mAudioSourceList = new ArrayList();
	
	/**发送音量*/
	protected List mSendVolumeList = new ArrayList();

	/**当前进度*/
	protected int mCurrentTestProgress = 0;
	
	/**总进度*/
	protected int mTotalTestProgress = 0;
	
	/**一种参数组合的进度*/
	protected int mOneTestProgress = 0;
	
	/**
	 * 是否被中断
	 */
	protected boolean mInterrupted = false;
	
	/**
	 * 是否处于等待状态
	 */
	protected boolean mWaitFlag = false;
	
	/**
	 * 等待锁
	 */
	protected Object mWaitLock = new Object();
	
	/**
	 * 参数交换成功的标志
	 */
	protected boolean mParamFlag = false;
	
	/**
	 * 数据交换成功的标志
	 */
	protected boolean mDataFlag = false;
	
	/**
	 * 等待延时的最小时间(ms)
	 */
	protected static final int WAIT_TIMEOUT_MIN = 3000;
	
	/**
	 * 启动时等待的最大时间(ms)
	 */
	protected static final int WAIT_TIMEOUT_LAUNCH = 6000;
	
	/**
	 * 启动时的标志，首次打开设备，需要加上额外延时时间
	 */
	protected boolean mIsLaunchFlag = true;
	
	/**
	 * 适配任务线程
	 */
	protected class CommAdaptThread extends Thread {
		@Override
		public void run() {
			super.run();

			// Holding mTestTaskLock for the whole run keeps two worker threads from testing at the
			// same time, for example when a new run starts while an older thread is still
			// finishing.
			synchronized(mTestTaskLock) {
				Date startDate = new Date();
				int overallTestResult = overallTestTask();
				Date endDate = new Date();
				long elapseTimeMS = endDate.getTime() - startDate.getTime();
				// The elapsed time is split into fields without zero padding, so 3723004 ms is
				// shown as "1:2:3.4".
				long hour = (elapseTimeMS / (1000 * 60 * 60)) % 60;
				long minute = (elapseTimeMS / (1000 * 60)) % 60;
				long second = (elapseTimeMS / 1000) % 60;
				long millisecond = elapseTimeMS % 1000;
				StringBuilder elapseTime = new StringBuilder();
				elapseTime.append("Elapse time : ");
				elapseTime.append(hour);
				elapseTime.append(":");
				elapseTime.append(minute);
				elapseTime.append(":");
				elapseTime.append(second);
				elapseTime.append(".");
				elapseTime.append(millisecond);
				
				switch(overallTestResult) {
				case 0: { // 正常完成
					// mTestParamMap is keyed by success rate, so lastKey is the best rate stored
					// in this run. A pass stores at least 18 of 20, which is above any stored
					// failure (those need three failed rounds), so this entry is the combination
					// that just passed.
					TestParam testParam = (TestParam)mTestParamMap.get(mTestParamMap.lastKey());
					mCommAdaptListenHandler.SendMessageForInfo(elapseTime.toString(), testParam.mAudioCommParam);
					// Reports total over total so the listener sees 100%, because
					// mCurrentTestProgress stops short of the total.
					mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
					mCommAdaptListenHandler.SendMessageForComplete(0, testParam.mAudioCommParam);
				} break;
				case -1: { // 测试已经完成，但结果是失败
					// On failure or interruption the listener gets an empty AudioCommParam instead
					// of a tested one.
					mCommAdaptListenHandler.SendMessageForInfo(elapseTime.toString(), new AudioCommParam());
					mCommAdaptListenHandler.SendMessageForProgress(mTotalTestProgress, mTotalTestProgress);
					mCommAdaptListenHandler.SendMessageForComplete(-1, new AudioCommParam());
				} break;
				case -2: { // 测试被中断
					// An interrupted run sends no final progress message, only the info and the
					// completion.
					mCommAdaptListenHandler.SendMessageForInfo(elapseTime.toString(), new AudioCommParam());
					mCommAdaptListenHandler.SendMessageForComplete(-2, new AudioCommParam());
				} break;
				default : {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"CommAdaptThread : overallTestTask return unknow code : " + overallTestResult);
				} break;
				}
				// The release message is queued after the result messages, so the handler delivers
				// the completion before it runs release and quits its looper.
				mCommAdaptListenHandler.SendMessageForRelease();
			}
		}
	}
	
	/**
	 * 等待（当前线程等待所有者通知，或直到超过等待时间）
	 * 
	 * @param timeout - 等待时间(ms)
	 * @return true - 等到通知, false 超时
	 */
	protected boolean waitfor(long timeout) {
		// Callers already hold mWaitLock. wait releases it so the controller callbacks can enter,
		// set their flag and call signalfor. The callbacks look at mWaitFlag first, so results
		// that arrive while nobody is waiting are ignored.
		synchronized(mWaitLock) {
			mWaitFlag = true;
			long currentTime = System.currentTimeMillis();
			do {
				try {
					// The loop goes round again only if the wake did not come from signalfor,
					// because mWaitFlag is still true. Elapsed time is measured from the first
					// wait, so reaching timeout returns false even if a signal came at that
					// moment.
					mWaitLock.wait(timeout);
					long eTime = System.currentTimeMillis();
					if(eTime - currentTime >= timeout) {
						mWaitFlag = false;
						return false;
					}
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			} while(mWaitFlag);
			return true;
		}
	}
	
	/**
	 * 通知（通知在此对象上等待的单个线程）
	 */
	protected void signalfor() {
		synchronized(mWaitLock) {
			mWaitFlag = false;
			// notify wakes a single thread. In this class only the worker thread, through waitfor,
			// waits on this lock.
			mWaitLock.notify();
		}
	}
	
	/**
	 * 构造一个音频通信协议适配器
	 * 
	 * @param controller 底层通信控制器
	 * @param context 辅助声音启动设备的上下文
	 */
	public AudioCommAdapter(CCommController controller, Context context) {
		// The context is required. A null controller is replaced by CCommControllerEx, so
		// mController is never null after construction.
		mController = controller;
		mContext = context;

		if(mContext == null) {
			throw new IllegalArgumentException(
					"AudioCommAdapter : constructor arguments are invalid ; context = " + context);
		}
		
		if(mController == null) {
			// 如果没有提供通信控制器(CCommController的实现类)，则自动使用CCommControllerEx控制器
			mController = new CCommControllerEx();
		}

		// initTestEnvironment appends to the value lists without clearing them, so it must run
		// only once per object.
		initTestEnvironment();
	}
	
	/**
	 * 规则化一个通信数据包<br>
	 *  
	 * 数据包构成是 | "M" | "M" | "M" | "M" | "N" | "N" | 实际数据 |<br>
	 * M = 0xFF<br>
	 * N = 实际数据的长度 = 总长度 - 6(M*4、N*2) <br>
	 * 
	 * @param bytes - 原始数据
	 */
	protected void buildTransferData(byte[] bytes) {
		// The random fill happens before the length check, so arrays shorter than 6 bytes come
		// back random with no header.
		if(bytes == null) {
			return;
		}
		Random random = new Random(System.currentTimeMillis());
		random.nextBytes(bytes);
		if(bytes.length < 6) {
			return;
		}
		bytes[0] = (byte)0xFF;
		bytes[1] = (byte)0xFF;
		bytes[2] = (byte)0xFF;
		bytes[3] = (byte)0xFF;
		// The length is stored big-endian in bytes 4 and 5. The 512-byte sample gets 506, stored
		// as 0x01 then 0xFA; the 128-byte sample gets 122, stored as 0x00 then 0x7A.
		short realDataLength = (short)(bytes.length - 6);
		bytes[4] = (byte)(realDataLength >> 8);
		bytes[5] = (byte)realDataLength;
	}
	
	/**
	 * 初始化测试环境
	 * 创建测试用的各种数据样本集合
	 */
	protected void initTestEnvironment() {
		buildTransferData(mTestExchangeData);
		buildTransferData(mTestExchangeDataHalf);
		buildTransferData(mTestExchangeDataQuarter);

		mTestExchangeDataList.clear();
		mTestExchangeDataList.add(mTestExchangeData);
		mTestExchangeDataList.add(mTestExchangeDataHalf);
		mTestExchangeDataList.add(mTestExchangeDataQuarter);
		
		// tryOpen tries the frequencies in this order and reduces the list to the first one that
		// opens.
		mSampleFrequencyList.add(44100);
		mSampleFrequencyList.add(48000);
		mSampleFrequencyList.add(22050);
		mSampleFrequencyList.add(96000);
		mSampleFrequencyList.add(50000);
		mSampleFrequencyList.add(32000);
		mSampleFrequencyList.add(47250);
		mSampleFrequencyList.add(50400);

		// The receive baud, voltage, audio source and send volume lists give 3 × 5 × 2 × 2 = 60
		// combinations, which are the iterations of overallTestTask.
		mRecvBaudRateList.add(3675);
		mRecvBaudRateList.add(1837);
		mRecvBaudRateList.add(918);
		
		mVoltageList.add(1000);
		mVoltageList.add(3300);
		mVoltageList.add(250);
		mVoltageList.add(60);
		mVoltageList.add(15);

		mAudioSourceList.add(1);
		mAudioSourceList.add(6);
		
		mSendVolumeList.add(1.0f);
		mSendVolumeList.add(0.2f);
		
		mCurrentTestProgress = 0;
		// Integer division gives 3675 / 167 = 22, so each combination is worth 22 × 3 = 66 steps,
		// and the total is 60 × 66 + 1 = 3961. Sample frequencies are not counted because tryOpen
		// loops over them inside one combination.
		mOneTestProgress = TEST_BAUDRATE_STANDARD / 167 * mTestExchangeDataList.size();
		mTotalTestProgress = mRecvBaudRateList.size() * mVoltageList.size() * 
			mAudioSourceList.size() * mSendVolumeList.size() * mOneTestProgress + 1;
	}
	
	@Override
	public  synchronized boolean registerAdapterListener(CommAdapter.ICommAdapterListener commAdapterListener) {
		// The listener cannot be replaced while a worker is running. The handler reads it under
		// the same adapter lock.
		if(mCommAdaptThread != null && mCommAdaptThread.isAlive()) {
			return false;
		}
		mCommAdapterListener = commAdapterListener;
		return true;
	}

	@Override
	public synchronized boolean startAdapt() {
		// Returns false without starting anything when no listener is registered or when a worker
		// thread is still alive.
		if(mCommAdapterListener == null) {
			return false;
		} else if(mCommAdaptThread != null && mCommAdaptThread.isAlive() || 
				mController == null || mContext == null) {
			return false;
		} else {
			initialize();
			return true;
		}
	}

	@Override
	public synchronized void stopAdapt() {
		// Stopping goes through release. The worker sees mInterrupted at its next check and
		// returns -2.
		release();
	}

	protected synchronized void initialize() {
		// Each run starts with an empty result map and zero progress. A new HandlerThread is
		// needed because release quits the looper of the previous one.
		mInterrupted = false;
		mTestParamMap.clear();
		mCurrentTestProgress = 0;
		mCommAdaptListenHandlerThread = new HandlerThread("Robert.AudioCommAdapter.CommAdaptListenHandlerThread");
		mCommAdaptListenHandlerThread.setDaemon(true);
		mCommAdaptListenHandlerThread.start();
		// getLooper blocks until the HandlerThread has prepared its looper, so the handler exists
		// before the worker starts sending messages.
		mCommAdaptListenHandler = new CommAdaptListenHandler(
				mCommAdaptListenHandlerThread.getLooper());
		
		mCommAdaptThread = new CommAdaptThread();
		// Both threads are daemons, so they do not keep the process alive.
		mCommAdaptThread.setDaemon(true);
		mCommAdaptThread.start();
	}

	protected synchronized void release() {
		mInterrupted = true;
		// mInterrupted is set before the wake, so a worker blocked in waitfor wakes and then sees
		// the interruption at its next check.
		signalfor();
		if(mCommAdaptListenHandlerThread != null) {
			mCommAdaptListenHandlerThread.getLooper().quit();
			mCommAdaptListenHandlerThread = null;
		}
		if(mCommAdaptThread != null) {
			// A thread cannot join itself, so the join is skipped when release runs on the worker.
			// Otherwise it waits at most 20 seconds for the worker to end.
			if(Thread.currentThread().getId() != mCommAdaptThread.getId() && 
					mCommAdaptThread.isAlive()) {
				try {
					mCommAdaptThread.join(20000L);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			mCommAdaptThread = null;
		}
		if(mTestParamMap != null) {
			mTestParamMap.clear();
		}
	}

	
	/**
	 * 用一个参数尝试是否可以打开
	 *  
	 * @param audioCommParam - 音频参数
	 * @return 0 成功, -1 失败, -2 中断
	 */
	protected int tryOpen(AudioCommParam audioCommParam) {
		Integer sampleFrequency;
		
		for(int k = 0; k < mSampleFrequencyList.size(); k++) {
			sampleFrequency = (Integer)mSampleFrequencyList.get(k);
			if(mInterrupted) {
				return -2;
			}
			// Integer division of the frequency by the send baud: 44100 Hz with a send baud of
			// 3675 gives 12. Frequencies under four times the send baud are skipped, and -1 is
			// returned if none qualifies or none opens.
			int tatio = (int)(sampleFrequency / audioCommParam.XCP_getSendBaud());

			if(tatio >= 4) {
				audioCommParam.XCP_setPlaySampleFrequency(sampleFrequency);
				audioCommParam.XCP_setRecordSampleFrequency(sampleFrequency);
				mCommAdaptListenHandler.SendMessageForInfo("Try open controller.", (AudioCommParam)audioCommParam.clone());
				if(mController.Open(audioCommParam, mContext, this, CCommController.CommProject.PRJ_COMM_F2F) == 0) {
					mCommAdaptListenHandler.SendMessageForInfo("Open controller success.", (AudioCommParam)audioCommParam.clone());
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"try open success." + sampleFrequency);
					// After one frequency opens, the list holds only that value. Every later
					// combination in this run, and later runs on this object, try only it.
					mSampleFrequencyList.clear();
					mSampleFrequencyList.add(sampleFrequency);
					return 0;
				}
			}
		}
		mCommAdaptListenHandler.SendMessageForInfo("Open controller failure.", (AudioCommParam)audioCommParam.clone());
		return -1;
	}
	
	/**
	 * 重置标志
	 */
	private void resetFlags() {
		// Cleared before each send, so flags or an error code left by an earlier exchange or a
		// late callback are not taken as this send's result.
		mParamFlag = false;
		mDataFlag = false;
		mLastError = 0;
	}

	/**
	 * 计算指定波特率发送指定长度数据所需的时间<br>
	 * 系统延迟 = 46<br>
	 * 延迟时间 = (46 + (length + 10) * 11) * 1000 / baudRate<br>
	 * 
	 * @param baudRate - 波特率
	 * @param length - 数据长度
	 * @return 延迟时间(ms)
	 */
	protected int calcElapseTime(int baudRate, int length) {
		// Example: 3675 baud and 64 bytes give (46 + 74 × 11) × 1000 / 3675 = 860000 / 3675 = 234
		// ms. The same rate with 8 bytes gives 244000 / 3675 = 66 ms.
		return (46 + (length + 10) * 11) * 1000 / baudRate;
	}
	
	/**
	 * 计算指定音频参数发送数据再接收的耗时，并加上设备启动延时<br>
	 * 设备启动延时 = 3000ms
	 * 
	 * @param param - 音频参数
	 * @param length - 数据长度
	 * @return 延时
	 */
	protected int calcExchangeTime(AudioCommParam param, int length) {
		short pcRecvBaudRate = param.XCP_getRecvBaud(); // 正常APP接收波特率
		short pcSendBaudRate = param.XCP_getSendBaud(); // 正常APP发送波特率
		
		// Example: with send and receive rates both 3675 and 64 bytes, the result is 234 + 66 +
		// 234 + 66 + 3000 = 3600 ms.
		return calcElapseTime(pcSendBaudRate, length) +
		// 需要额外供系统处理收发报文的时长
			calcElapseTime(pcSendBaudRate, 8) +
			(calcElapseTime(pcRecvBaudRate, length) +
				calcElapseTime(pcRecvBaudRate, 8)) +
			WAIT_TIMEOUT_MIN;
	}
	
	/**
	 * 发送参数并启动设备，结果通过接口反馈
	 * @param audioCommParam - 用于通信的音频参数
	 * @return 0 成功, -1 失败, -2 中断
	 */
	protected int tryOpenDevice(AudioCommParam audioCommParam) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice");
		// The parameter exchange is timed as a 64-byte exchange. Until a device has started in
		// this run, 6000 ms more are added, so 3600 becomes 9600 in the example above.
		int waitTimeout = calcExchangeTime(audioCommParam, 64);
		if(mIsLaunchFlag) {
			waitTimeout += WAIT_TIMEOUT_LAUNCH;
		}
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
				"Calc OpenDevice Wait Timeout = " + waitTimeout);
		// The lock is taken before SendParameter. A fast callback then blocks on mWaitLock until
		// waitfor sets mWaitFlag and releases the lock in wait, so the answer is not lost.
		synchronized(mWaitLock) {
			mCommAdaptListenHandler.SendMessageForInfo("Try open device.", (AudioCommParam)audioCommParam.clone());
			if(mController.isOpened()) {
				if(mInterrupted) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice but Interrupted.");
					return -2;
				}
				resetFlags();
				
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter.");
				int errorCode = mController.SendParameter();
				if(errorCode != 0) {
					// The code logs -10 as no device detected and returns -2, which ends the whole
					// task the same way an interruption does.
					if(errorCode == -10) {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail, because of NODEVICEDETECTED.");
						return -2;
					}
					else {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice SendParameter fail...");
						return -1;
					}
				}
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result.");
				// A timeout is only logged. mParamFlag alone decides the result, so a wake caused
				// by onError also ends in -1.
				if(!waitfor(waitTimeout)) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice waitfor timeout...");
				}
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice wait result = " + mParamFlag);
				if(mParamFlag) {
					mCommAdaptListenHandler.SendMessageForInfo(
							"Open device success.", (AudioCommParam)audioCommParam.clone());
					return 0;
				} else {
					mCommAdaptListenHandler.SendMessageForInfo(
							"Open device failure.", (AudioCommParam)audioCommParam.clone());
					return -1;
				}
			} else {
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "tryOpenDevice is not opened...");
				return -1;
			}
		}
	}
	
	/**
	 * 发送数据包并等待回应数据或超时，结果通过接口反馈
	 * 
	 * @param data - 发送字节数组
	 * @param timeout - 等待超时
	 * @return 0 成功，否则为错误码
	 */
	protected int tryExchangeData(byte[] data, int timeout) {
		// Same locking order as tryOpenDevice. -3000 covers interruption, timeout, and a wake with
		// neither data nor an error code. -7 means the controller is not open. Other nonzero
		// values come from SendData or from onError.
		synchronized(mWaitLock) {
			if(mController.isOpened()) {
				if(mInterrupted) {
					return -3000;
				}
				resetFlags();
				int resultError = mController.SendData(data);
				if(resultError == 0) {
					if(!waitfor(timeout)) {
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", 
								"tryExchangeData waitfor timeout..." + timeout);
						return -3000;
					}
					if(mDataFlag) {
						return 0;
					} else {
						return mLastError != 0 ?
								mLastError : -3000;
					}
				} else {
					return resultError;
				}
			} else {
				return -7;
			}
		}
	}
	
	/**
	 * 发送数据包并等待回应数据或超时，结果通过接口反馈
	 * 该过程最多被重复执行20次<br>
	 * 
	 * 若已测试3次以上，但成功次数仍为0，则不再进行重复测试并返回失败<br>
	 * 
	 * 若测试已经达到10次，且成功次数已达到最多次数的0.9，则不再进行重复测试并返回成功<br>
	 * 
	 * 若测试已经达到10次，且剩余测试全部成功也达不到0.9，则不再进行重复测试并返回失败<br>
	 * 
	 * 若测试已经进行到第20次，不论成功与否，均不再进行重复测试，按成功率返回结果<br>
	 * 
	 * @param data - 发送字节数组
	 * @param testParam - 测试返回值
	 * @return 0 成功, -1 失败, -2 中断
	 */
	protected int tryExchangeDataTest(byte[] data, TestParam testParam) {
		// reset clears the counters but keeps the mAudioCommParam the caller set.
		testParam.reset();
		int waitTimeout = calcExchangeTime(testParam.mAudioCommParam, data.length);
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
				"Calc ExchangeData Wait Timeout = " + waitTimeout);
		do {
			int code = tryExchangeData(data, waitTimeout);
			// Progress advances by one step per round, from the combination's base value.
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + testParam.mTestTotalCount + 1, mTotalTestProgress);
			if(mInterrupted) { // 可以多级地中断
				return -2;
			}
			// -10 and -9 end the test as an interruption. Any other nonzero code just counts as a
			// failed round.
			switch(code) {
			case -10: // 出现通信错误
			case -9: {
				return -2;
			}
			case 0: { // 交换结果为正确
				testParam.mTestSuccessCount++;
				break;
			}
			} // end switch
			
			testParam.mTestTotalCount++;
			testParam.mTestSuccessRate = (double)testParam.mTestSuccessCount / testParam.mTestTotalCount;
			// forwardTestCount is the success count if every remaining round passed, so
			// forwardTestSuccessRate is the best rate still reachable. totalTestSuccessRate
			// divides the successes by the full 20 rounds.
			double forwardTestCount = (double)(TestParam.TEST_TOTAL_MAX_COUNT - testParam.mTestTotalCount + testParam.mTestSuccessCount);
			double forwardTestSuccessRate = forwardTestCount / TestParam.TEST_TOTAL_MAX_COUNT; // 前向成功率
			double totalTestSuccessRate = testParam.mTestSuccessCount / (double)TestParam.TEST_TOTAL_MAX_COUNT; // 按最多次数计算的成功率

			// Trace: three failures in the first three rounds return -1 at round 3. From round 10,
			// 18 successes (18/20 = 0.9) return 0, and a third failure returns -1, for example 7
			// of 10 gives a forward rate of 17/20 = 0.85. TEST_SUCCESS_RATE is a float widened to
			// double, just under 0.9, so exactly 18 of 20 counts as reaching it.
			if(testParam.mTestSuccessCount == 0 && testParam.mTestTotalCount >= TestParam.TEST_FAILURE_CONTINUOUS_COUNT) {
				// 测试连续3次以上全部失败，放弃测试这组混合参数
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
						"tryExchangeDataTest : test continue failure");
				return -1;
			} else if(testParam.mTestTotalCount >= TestParam.TEST_TOTAL_MIN_COUNT) {
				// 测试数量已经达到最小测试数量
				if(totalTestSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"tryExchangeDataTest : test success early and new param = " + testParam.toString());
					// A clone is stored because the caller reuses the same TestParam for the next
					// packet size. The map key is the boxed success rate.
					mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
					return 0;
				} else if(forwardTestSuccessRate < TestParam.TEST_SUCCESS_RATE) {
					// A failed result replaces an entry with the same rate only if it ran more
					// rounds.
					TestParam p = (TestParam)mTestParamMap.get(testParam.mTestSuccessRate);
					if(p != null) {
						if(p.mTestTotalCount < testParam.mTestTotalCount) {
							mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
									"tryExchangeDataTest : fail but higher rate param = " + testParam.toString());
						}
					} else {
						mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());
						Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
								"tryExchangeDataTest : fail but first rate param  = " + testParam.toString());
					}
					Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
							"tryExchangeDataTest : test fail and new param = " + testParam.toString());
					return -1;
				} else {
					// ignore
				}
			}
		} while(testParam.mTestTotalCount < TestParam.TEST_TOTAL_MAX_COUNT);
		
		// If all 20 rounds run, the result is stored and judged on the measured rate.
		mTestParamMap.put(testParam.mTestSuccessRate, testParam.clone());

		if(testParam.mTestSuccessRate >= TestParam.TEST_SUCCESS_RATE) {
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
					"tryExchangeDataTest : test max count for success and new param = " + testParam.toString());
			return 0;
		} else {
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
					"tryExchangeDataTest : test mac count for failure and new param = " + testParam.toString());
			return -1;
		}
	}
	
	/**
	 * 依次测试所有报文长度，直到某一长度测试成功或测试被中断
	 *  
	 * @param audioCommParam - 音频参数
	 * @return 最后一次测试的结果
	 */
	protected int tryExchangeDataOverallTest(AudioCommParam audioCommParam) {
		int resultCode = 0;
		// One TestParam serves every packet size; tryExchangeDataTest resets its counters each
		// time.
		TestParam testParam = new TestParam();
		for(Object item : mTestExchangeDataList) {
			byte[] data = (byte[])item;
			// The frame length follows the sample under test: 512, then 256, then 128 bytes.
			audioCommParam.XCP_setFrameLength((short)data.length);
			testParam.mAudioCommParam = (AudioCommParam)audioCommParam.clone();
			mCommAdaptListenHandler.SendMessageForInfo("Try test exchange data.", (AudioCommParam)audioCommParam.clone());
			resultCode = tryExchangeDataTest(data, testParam);
			// After each size, progress jumps to base + 20, however many rounds actually ran.
			mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + TestParam.TEST_TOTAL_MAX_COUNT, mTotalTestProgress);
			switch(resultCode) {
			case 0: {
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data success," + testParam.toString(),
						(AudioCommParam)testParam.mAudioCommParam.clone());
				return resultCode;
			}
			case -1 : {
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data fail," + testParam.toString(),
						(AudioCommParam)testParam.mAudioCommParam.clone());
			} break;
			case -2 : {
				mCommAdaptListenHandler.SendMessageForInfo("Test exchange data interrupted," + testParam.toString(),
						(AudioCommParam)testParam.mAudioCommParam.clone());
				return resultCode;
			}
			default : {
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
						"tryExchangeDataOverallTest : tryExchangeDataTest return value error : " + resultCode);
			} break;
			}
		}
		// If every size fails, the result code of the last size is returned.
		return resultCode;
	}
	
	/**
	 * 总的测试任务，对每种参数组合的逐一测试<br>
	 * 直到成功打开并测试成功，或测试被中断<br> 
	 */
	protected int overallTestTask() {
		// Starting at -1 means empty value lists give a failure result.
		int code = -1;

		// Each run starts with the longer launch timeout until a device has started.
		mIsLaunchFlag = true;
		for(Object volume : mSendVolumeList) {
			float paraSendVolume = ((Float)volume).floatValue();
			for(Object audioSource : mAudioSourceList) {
				int paraAudioSource = ((Integer)audioSource).intValue();
				for(Object receiveBaudRate : mRecvBaudRateList) {
					int paraBaudRate = ((Integer)receiveBaudRate).intValue();
					for(Object voltage : mVoltageList) {
						int paraVoltage = ((Integer)voltage).intValue();
						
						mCommParam.XCP_setSendVolume(paraSendVolume);
						mCommParam.XCP_setAudioSource(paraAudioSource);
						mCommParam.XCP_setRecvBaud((short)paraBaudRate);
						mCommParam.XCP_setVoltage((short)paraVoltage);
						// The frame length is set back to 512 because the previous combination's
						// data tests may have left it at 256 or 128.
						mCommParam.XCP_setFrameLength((short)TEST_EXCHANGE_SIZE_MAX);
		
						code = tryOpen(mCommParam);
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 1, mTotalTestProgress);
		
						if(code == 0) {
							code = tryOpenDevice(mCommParam);
							mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress + 2, mTotalTestProgress);
							if(code == 0) {
								// Cleared only after the device answers, so every start attempt
								// before the first success gets the extra 6000 ms.
								mIsLaunchFlag = false;
								// 直到开启成功，才能进行批量测试
								code = tryExchangeDataOverallTest(mCommParam);
								if(code == 0) {
									return code;
								}
							}
						}
						// Each combination that did not pass adds its full 66 steps, even if it
						// stopped early.
						mCurrentTestProgress += mOneTestProgress;
						mCommAdaptListenHandler.SendMessageForProgress(mCurrentTestProgress, mTotalTestProgress);
						// -2 ends the whole search. -1 moves on to the next combination.
						if(-2 == code) {
							return code;
						}
					}
				}
			}
		}
		return code;
	}
	
	@Override
	public void onParameter(byte[] data) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onParameter");
		// tryOpenDevice(CCommController.SendParameter)
		synchronized(mWaitLock) {
			// The flag is set only while a waiter is registered, so a parameter answer that comes
			// after a timeout is dropped.
			if(mWaitFlag) {
				mParamFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
						"onParameter len = " + data.length);
			}
		}
	}

	@Override
	public void onData(byte[] data) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onData");
		// tryExchangeData(CCommController.SendData)
		synchronized(mWaitLock) {
			// Same rule as onParameter: late data is ignored and only a current wait is ended.
			if(mWaitFlag) {
				mDataFlag = true;
				signalfor();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", 
						"onData len = " + data.length);
			}
		}
	}

	@Override
	public void onCancel(byte[] data) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onCancel");
		// CCommController.CancelRequest
	}

	@Override
	public void onShutdown(byte[] data) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onShutdown");
		// CCommController.Shutdown 暂时不用
	}

	@Override
	public void onMessage(byte[] data) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onMessage");
		// CCommController.SendMessage
	}

	@Override
	public void onError(int code, String error) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onError");
		// 记录错误号并唤醒等待的线程
		synchronized(mWaitLock) {
			// The error code is stored and the waiter is woken without checking mWaitFlag.
			// tryExchangeData returns this code when no data flag was set.
			mLastError = code;
			signalfor();
			Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
					"onError - code = " + code + " " + error);
		}
	}

	@Override
	public void onDevicePlugged() {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onDevicePlugged");
		// 暂时不用
	}

	@Override
	public void onDeviceUnplugged() {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt", "onDeviceUnplugged");
		// 暂时不用
	}

	@Override
	public void onSend(byte type) {
		Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
				"onSend type = " + type);
	}

	/**
	 * 适配器监听器句柄
	 */
	protected class CommAdaptListenHandler extends Handler {
		public static final int HANDLER_WHAT_PROGRESS = 0;
		public static final int HANDLER_WHAT_INFO = 1;
		public static final int HANDLER_WHAT_COMPLETE = 2;
		public static final int HANDLER_WHAT_RELEASE = 3;

		public CommAdaptListenHandler(Looper looper) {
			super(looper);
		}
		
		public void SendMessageForProgress(int p, int total) {
			// Progress steps travel in arg1 and the total in arg2.
			obtainMessage(HANDLER_WHAT_PROGRESS, p, total).sendToTarget();
		}
		
		public void SendMessageForInfo(String info, AudioCommParam audioCommParam) {
			// The text and the parameter travel as a two-element list in obj, which handleMessage
			// unpacks in the same order.
			ArrayList<Object> list = new ArrayList<Object>(2);
			list.add(info);
			list.add(audioCommParam);
			obtainMessage(HANDLER_WHAT_INFO, list).sendToTarget();
		}
		
		public void SendMessageForComplete(int code, AudioCommParam audioCommParam) {
			obtainMessage(HANDLER_WHAT_COMPLETE, code, 0, audioCommParam).sendToTarget();
		}
		
		public void SendMessageForRelease() {
			obtainMessage(HANDLER_WHAT_RELEASE).sendToTarget();
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Synchronizing on the adapter makes delivery wait while startAdapt, stopAdapt or
			// registerAdapterListener run. With no listener, every message is dropped, including
			// release.
			synchronized(AudioCommAdapter.this) {
				if(mCommAdapterListener != null) {
					switch(msg.what) {
					case HANDLER_WHAT_PROGRESS : {
						// The ratio is capped at 1; for example, 3961 over 3961 gives 1.0.
						double rate = (double)msg.arg1 / msg.arg2;
						if(rate > 1) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
									"CommAdaptListenHandler : HANDLER_WHAT_PROGRESS rate error = " + rate);
							rate = 1;
						}
						mCommAdapterListener.onProgress(rate);
					} break;
					case HANDLER_WHAT_INFO : {
						try {
							// 嵌套结构
							@SuppressWarnings("rawtypes")
							List list = (List)msg.obj;
							if(list != null) {
								String info = (String)list.get(0);
								AudioCommParam audioCommParam = (AudioCommParam)list.get(1);
								mCommAdapterListener.onInformation(info, audioCommParam);
							}
						} catch(Exception e) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
									"CommAdaptListenHandler : HANDLER_WHAT_INFO Exception = " + 
									e.getMessage());
						}
					} break;
					case HANDLER_WHAT_COMPLETE : {
						try {
							AudioCommParam audioCommParam = (AudioCommParam)msg.obj;
							mCommAdapterListener.onComplete(msg.arg1, audioCommParam);
						} catch(Exception e) {
							Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
									"CommAdaptListenHandler : HANDLER_WHAT_COMPLETE Exception = " + 
									e.getMessage());
						}
					} break;
					case HANDLER_WHAT_RELEASE : {
						// A release message from the handler of an earlier run only quits that
						// handler's own looper, so it cannot tear down the current run.
						if(this == mCommAdaptListenHandler) {
							release();
						} else {
							getLooper().quit();
						}
					} break;
					default : {
						
					} break;
					} // end switch
				}
			}
		}
	}
	
	/**
	 * 测试参数
	 */
	protected class TestParam
		implements Cloneable
	{
		/**
		 * 测试通过的比率
		 */
		public static final double TEST_SUCCESS_RATE = 0.9f;
		
		/**
		 * 测试的最少次数
		 * （如果测试累计已经达到这个数了，且测试通过的比率已达标，则触发test success）
		 */
		public static final int TEST_TOTAL_MIN_COUNT = 10;
		
		/**
		 * 测试的最多次数
		 * （测试总计达到这个值时，自动触发测试停止动作）
		 */
		public static final int TEST_TOTAL_MAX_COUNT = 20;
		
		/**
		 * 测试的持续失败次数
		 * （如果测试连续失败次数达到这个值时，则自动触发测试停止动作）
		 */
		public static final int TEST_FAILURE_CONTINUOUS_COUNT = 3;
		
		/**
		 * 测试通过的次数
		 */
		public int mTestSuccessCount = 0;
		
		/**
		 * 测试的总次数
		 */
		public int mTestTotalCount = 0;
		
		/**
		 * 测试成功的比率
		 */
		public double mTestSuccessRate = 0.0f;
		
		/**
		 * 音频通讯参数
		 */
		public AudioCommParam mAudioCommParam = new AudioCommParam();
		
		public String toString() {
			String ret = super.toString();
			ret += " { successCount = " + mTestSuccessCount +
					" totalCount = " + mTestTotalCount +
					" successRate = " + mTestSuccessRate;
			if(mAudioCommParam != null) {
				ret += mAudioCommParam.toString();
			}
			ret += " } ";
			return ret;
		}
		
		/**
		 * The copy gets the result of mAudioCommParam's clone instead of the same reference. If
		 * cloning is refused, it logs and returns null.
		 */
		public TestParam clone() {
			try {
				TestParam t = (TestParam)super.clone();
				if(mAudioCommParam != null) {
					t.mAudioCommParam = (AudioCommParam)mAudioCommParam.clone();
				} else {
					t.mAudioCommParam = null;
				}
				return t;
			} catch(CloneNotSupportedException e) {
				e.printStackTrace();
				Logger.shareInstance().writeLog("W-AudioCommAdapter.txt",
						"TestParam clone throw CloneNotSupportedException : " + e.getMessage());
			}
			return null;
		}

		/**
		 * Clears only the counters, so the parameter set by the caller stays in place for the next
		 * test.
		 */
		public void reset() {
			mTestSuccessCount = 0;
			mTestTotalCount = 0;
			mTestSuccessRate = 0.0f;
		}
	}
}
