/*
 * Background thread that feeds 16-bit mono PCM to an AudioTrack in stream mode, taking blocks from
 * playQueue and writing a precomputed mute block whenever none is queued. Byte payloads are
 * encoded on the caller's thread through the CSetting Encode, each prefixed with MUTE_TIME seconds
 * of mute. run holds the thread's own monitor for its whole life and releases it only inside
 * wait(), so the empty synchronized(this) blocks in SuspendPlay and Stop return only once the
 * worker has parked or exited. The thread starts suspended and plays nothing until ResumePlay;
 * results go to mRoutineHandler as what 0 for a finished block, -1 for a failed write and -4 when
 * audio cannot start.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

public class PlayThread extends Thread {
	public static final int TAG_NONE = -1;
	public static final String LOG_FILENAME = "I-PlayThread.txt";
	/**
	 * In seconds; at 44100 Hz this gives a 4410-sample mute prefix.
	 */
	protected static final float MUTE_TIME = 0.1f;
	
	protected int m_sampleRate = 44100;
	protected int m_playBufRate = 2;
	protected int m_playBaudRate = 3675;
	protected AudioTrack audioTrack = null;
	
	/**
	 * Minimum AudioTrack buffer size, reused with m_playBufRate as the sample count of the mute
	 * block and of each write.
	 */
	protected int playBufSize = 0;

	protected boolean bExit = false;

	protected SyncQueue playQueue = new SyncQueue();
	protected float m_leftVolumn = AudioTrack.getMaxVolume();
	protected float m_rightVolumn = AudioTrack.getMaxVolume();
	protected float m_minVolumn = AudioTrack.getMinVolume();
	protected float m_maxVolumn = AudioTrack.getMaxVolume();

	protected Encode encode = null;

	protected Handler mRoutineHandler = null;

	protected short[] mMuteData = null;

	/**
	 * Starts true so the worker parks right after init until ResumePlay clears it.
	 */
	protected volatile boolean bSuspend = true;

	/**
	 * Serializes the control calls from other threads, apart from the worker's monitor.
	 */
	protected Object lockObject = new Object();
	
	public PlayThread(CSetting cs) {
		m_sampleRate = cs.getPlaySampleRate();
		m_playBaudRate = cs.getPlayBaudRate();
		m_playBufRate = cs.getPlayBufRate();
		m_leftVolumn = cs.getPlayVolume();
		m_rightVolumn = cs.getPlayVolume();
		m_maxVolumn = cs.getPlayVolume();
		encode = cs.getEncode();
		mRoutineHandler = cs.getRoutineHandler();
		
		initForAudioTrack();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	protected void init() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		int nLength = playBufSize * m_playBufRate;
		if (nLength == 0) {
			throw new IllegalArgumentException(

			"Arguments Error: PlayThread init() EncodeMuteData throw Exception");

		}
		// The mute block is built once at full write-chunk length and reused each time the queue
		// is empty; a zero length throws, which run catches before releasing resources.
		mMuteData = EncodeMuteData(nLength);
		Play(mMuteData);

	}

	/**
	 * Allows one retry, rebuilding the track after a failed start.
	 */
	protected boolean tryForStartAudioTrack() {
		// 首次尝试播放
		if (!startForAudioTrack()) {
			// 释放
			releaseAudioTrack();
			// 初始化
			initForAudioTrack();
			// 再次尝试播放
			return startForAudioTrack();
		}
		return true;
	}

	protected boolean initForAudioTrack() {
		try {
			playBufSize = AudioTrack.getMinBufferSize(

			m_sampleRate,

			AudioFormat.CHANNEL_OUT_MONO,

			AudioFormat.ENCODING_PCM_16BIT);

			// Buffer is m_playBufRate times the minimum, so a rate of 2 gives twice the smallest
			// working buffer.
			audioTrack = new AudioTrack(

			AudioManager.STREAM_MUSIC, m_sampleRate,
			AudioFormat.CHANNEL_OUT_MONO,

			AudioFormat.ENCODING_PCM_16BIT, m_playBufRate * playBufSize,
			AudioTrack.MODE_STREAM);

			// The field still holds the failed track, so startForAudioTrack rejects it by state.
			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {// 初始化不成功
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e("PlayThread",

			"PlayThread : initForAudioTrack exception...");

			e.printStackTrace();

		}

		return false;
	}

	protected boolean startForAudioTrack() {
		try {
			// 如果audioTrack没有初始化
			if (audioTrack == null
			|| AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				// 初始化不成功
				return false;
			}
			// 能够安全启动
			audioTrack.play();

			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
				// 启动失败
				return false;
			}
			// Each start applies the stored levels, including any level set through
			// SetSoftVolumn.
			if (audioTrack.setStereoVolume(m_leftVolumn, m_rightVolumn) != AudioTrack.SUCCESS) {
				Log.e("AudioTrack", "setStereoVolume fail...");
			}
		} catch (IllegalStateException e) {
			Log.e("PlayThread",

			"audioTrack play() fail...throw exception(1)");

			e.printStackTrace();

			return false;
		}
		return true;
	}

	protected void stopAudioTrack() {
		try {

			if (audioTrack == null
			|| audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
				return;
			}
			try {
				audioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void releaseAudioTrack() {
		try {
			if (audioTrack == null) {
				return;
			}
			if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
				audioTrack.stop();
			}
			audioTrack.release();
			// Nulling the field makes startForAudioTrack fail until initForAudioTrack runs again.
			audioTrack = null;
		} catch (Exception e) {
			Log.e("PlayThread",

			"PlayThread : releaseAudioTrack exception...");

			e.printStackTrace();

		}
	}

	protected void release() {
		releaseAudioTrack();
		if (playQueue != null) {
			playQueue.clear();
		}
	}

	// 暂停
	public boolean SuspendPlay() {
		synchronized (lockObject) {
			if (!bSuspend) {
				bSuspend = true;
			}
			// Blocks until the worker releases its monitor in wait(), so on return no more data is
			// written.
			synchronized (this) {
			}
			return true;
		}
	}

	// 恢复工作
	public boolean ResumePlay() {
		synchronized (lockObject) {
			if (bSuspend) {
				// The monitor is only free while the worker is parked, so the track is started
				// before the worker resumes writing, and notify requires holding it.
				synchronized (this) {
					// 尝试启动AudioTrack,能够安全启动才继续
					if (tryForStartAudioTrack()) {
						// 启动线程
						bSuspend = false;
						notify();
						return true;
					} else {
						if (mRoutineHandler != null) {
							Message msg = mRoutineHandler.obtainMessage(

							-4,
							0,
							0, null);
	
							msg.sendToTarget();
						}
					}
				}
			} else {
				// Already running counts as success.
				return true;
			}
		}
		return false;
	}

	protected void SetSoftVolumn(float leftVolumn, float rightVolumn) {
		synchronized (lockObject) 
		{
			try {
				// Stored before applying so a later start or a rebuilt track reapplies the same
				// levels.
				m_leftVolumn = leftVolumn;
				m_rightVolumn = rightVolumn;
				{
					if (audioTrack != null) 
					{
						audioTrack.setStereoVolume(leftVolumn, rightVolumn);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void SetSoftMute() {
		SetSoftVolumn(m_minVolumn, m_minVolumn);
	}

	public void SetSoftPower() {
		SetSoftVolumn(m_maxVolumn, m_maxVolumn);
	}

	// 加入待播放队列
	public void Play(byte[] data) {
		Logger.shareInstance().writeLog("I-PlayThread.txt",

		"call play data [1]..." + data.length);

		// Encoding runs on the calling thread, so the queue only ever holds ready samples.
		short[] encodeData = EncodeData(data);

		// 加入待播队列
		PlayData playData = new PlayData(this, encodeData);
		playQueue.increase(playData);
	}

	public void Play(short[] data) {
		Logger.shareInstance().writeLog("I-PlayThread.txt",

		"call play encoded data [2]..." + data.length);

		// 加入待播队列
		PlayData playData = new PlayData(this, data);
		playQueue.increase(playData);
	}

	public void Play(byte[] data, int tag1, int tag2) {
		short[] encodeData = EncodeData(data);
		PlayData playData = new PlayData(this, encodeData);
		playData.tag1 = tag1;
		playData.tag2 = tag2;
		// Marks the block for a completion message carrying both tags and the samples.
		playData.bCallBack = true;
		// 加入待播队列
		playQueue.increase(playData);
	}

	public void Play(short[] data, int tag1, int tag2) {
		
		PlayData playData = new PlayData(this, data);
		playData.tag1 = tag1;
		playData.tag2 = tag2;
		playData.bCallBack = true;
		// 加入待播队列
		playQueue.increase(playData);
	}

	// 计算指定数据编码后播放所需时间
	public int PlayTime(byte[] data) {
		if (data == null || m_sampleRate <= 0) {
			return 0;
		}
		// 计算编码后相应的采样点个数
		int length = lengthOfEncodeData(data);

		if (length <= 0) {
			return 0;
		}

		// 返回编码后占用时间,这里时间单位用毫秒
		return (int) ((length + 0d) / m_sampleRate * 1000);
	}

	public int PlayTime(short[] data) {
		if (data == null || m_sampleRate <= 0) {
			return 0;
		}
		// 返回编码后占用时间,这里时间单位用毫秒
		return (int) ((data.length + 0d) / m_sampleRate * 1000);
	}

	// 播放静音
	public void PlayMuteStream(int nLength) {
		// 生成数据
		short[] data = EncodeMuteData(nLength);
		// 加入待播队列
		PlayData playData = new PlayData(this, data);
		playQueue.increase(playData);
	}

	// 正常退出线程
	public void Stop() {
		Logger.shareInstance().writeLog("I-PlayThread.txt", "Stop...");
		// 挂起线程
		SuspendPlay();
		// 设置退出
		bExit = true;
		// 中断线程(可能进入等待状态)
		interrupt();
		// 同步线程退出
		synchronized (this) {
		}
	}

	// 刷新待播数据
	public void Flush() {
		Logger.shareInstance().writeLog("I-PlayThread.txt", "Call Flush...");
		// Cycles suspend and resume every 10 ms until the queue count reaches zero or a resume
		// fails. Each SuspendPlay waits for the worker to park.
		if (bSuspend || bExit) {
			return;
		}
		Logger.shareInstance().writeLog("I-PlayThread.txt", "Flushing...");
		while (playQueue.getCurrentCount() > 0) {
			SuspendPlay();
			if (!ResumePlay()) {
				break;
			}
			try {
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 重置
	public void Reset() {
		Logger.shareInstance().writeLog("I-PlayThread.txt", "Reset...");
		// 清空缓冲区
		if (playQueue != null) {
			// Only queued blocks are dropped; a block already being written finishes.
			playQueue.clear();
		}
	}

	// 计算静音数据长度
	protected int lengthOfMuteData() {
		return (int) (m_sampleRate * MUTE_TIME);
	}

	protected int lengthOfEncodeData(byte[] data) {
		// Encoded payload length plus the mute prefix, matching the array EncodeData fills.
		return encode.LengthOfEncodeData(data) + lengthOfMuteData();
	}

	public short[] EncodeData(byte[] data) {
		short[] Ret = new short[lengthOfEncodeData(data)];
		// The mute prefix goes first, and the returned index is where the encoded payload begins.
		int j = encode.EncodeMuteStream(Ret, 0, lengthOfMuteData());
		encode.EncodeData(Ret, j, data, data.length);

		Logger.shareInstance().writeLog("playQueue.pcm", Ret);

		return Ret;
	}

	protected short[] EncodeMuteData(int nLength) {
		short[] data = new short[nLength];
		encode.EncodeMuteStream(data, 0, nLength);
		return data;
	}

	@Override
	public synchronized void start() {
		bExit = false;
		// Forces the suspended state so the worker parks after init until ResumePlay.
		bSuspend = true;
		super.start();
	}

	@Override
	public void run() {
		// 进入同步区,使Stop函数等待线程退出
		synchronized (this) {
			super.run();
			try {
				// 初始化
				init();
				// 以整个缓冲区大小为单位写入
				int nStreamLength = m_playBufRate * playBufSize;
				// 循环直到退出工作状态
				while (!bExit) {
					// 如果暂停工作
					if (bSuspend) {
						// 停止工作
						stopAudioTrack();
						// 挂起线程
						try {
							// Releases the monitor, letting SuspendPlay, ResumePlay and Stop
							// proceed; an interrupt also ends the wait and the flags are then
							// rechecked.
							wait();
						} catch (InterruptedException e) {
						}
						// 退出工作(退出AudioTrack和Thread)
						if (bExit) {
							break;
						}
						// 检查是否挂起
						if (bSuspend) {
							continue;
						}
						// 开始AudioTrack
						startForAudioTrack();
					}

					short[] nStreamData = null;
					int tag1 = PlayThread.TAG_NONE;
					int tag2 = PlayThread.TAG_NONE;
					boolean bCallBack = false;

					PlayData obj = getPlayData();
					if (obj == null) {
						// With nothing queued the mute block is written, so the track keeps
						// receiving samples.
						nStreamData = mMuteData;
					} else {
						PlayData getObj = (PlayData) obj;
						nStreamData = getObj.data;
						tag1 = getObj.tag1;
						tag2 = getObj.tag2;
						bCallBack = getObj.bCallBack;

						Logger.shareInstance().writeLog(

						LOG_FILENAME,

						"Play data...");
					}

					// 如果非空且大于0才播放数据
					if ((nStreamData == null) || (nStreamData.length <= 0)) {
						continue;
					}

					// 播放, 当播放结束或发生异常时退出播放
					int OffSet = 0;// 起始地址
					int nCount = nStreamData.length;// 播放长度

					// 分段写入AudioTrack
					do {
						// 本次写入长度
						int nWriteIn = (nCount > nStreamLength) ? nStreamLength
								: nCount;
						nWriteIn = audioTrack.write(
								nStreamData,
								OffSet,
								nWriteIn);

						// A zero or negative result is an error, which leaves nCount above zero
						// and takes the failure branch below.
						if (nWriteIn <= 0) {
							break;
						}
						nCount -= nWriteIn;
						OffSet += nWriteIn;
					} while (nCount > 0);

					if (nCount <= 0) {
						if (mRoutineHandler != null && bCallBack) {
							Message msg = mRoutineHandler.obtainMessage(

							0,

							tag1,
							tag2,

							nStreamData);

							msg.sendToTarget();
						}
					} else {
						// After a partial write the track is rebuilt and the rest of the block is
						// dropped, reported as -1.
						releaseAudioTrack();
						tryForStartAudioTrack();

						if (mRoutineHandler != null && bCallBack) {
							Message msg = mRoutineHandler.obtainMessage(

							-1,

							tag1,
							tag2,

							nStreamData);

							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				Log.e("PlayThread",

				"PlayThread-Exception...");

				e.printStackTrace();
			} finally {
				// 释放所有资源
				release();
			}
		}
	}

	protected PlayData getPlayData() {
		PlayData playData = null;
		//先检查有无数据要发
		if(playQueue.getCurrentCount()>0){
			// Taken only after the count check, so this never waits and returns null when the
			// queue is empty.
			playData = (PlayData) playQueue.decrease(1L);
		}
		return playData;
	}

}
