/*
 * Captures mono 16-bit PCM from an AudioRecord on its own thread and hands each filled short[]
 * buffer to consumers through a SyncQueue. The thread begins parked: ResumeRecord starts the
 * recorder and wakes run, SuspendRecord parks it again, and Stop ends it. run holds the thread's
 * own monitor for its whole life except while it waits, so the empty synchronized(this) blocks in
 * the control methods act as barriers. Each of these returns only once the loop has parked or
 * exited. Read failures are reported through the routine Handler and trigger one rebuild of the
 * recorder.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

import java.util.Date;

/**
 * 录音线程
 */
public class RecordThread extends Thread 
{

	// 录音采样率,默认为44100
	protected int m_sampleRate = 44100;

	// 录音Buffer倍率,(值越大，间隔越小，丢掉数据的风险越小)
	protected int m_recordBufRate = 4;
	
	/**
	 * Minimum size from AudioRecord.getMinBufferSize; the recorder's own buffer is this times
	 * m_recordBufRate.
	 */
	protected int recordBufSize = 0;
	protected AudioRecord audioRecord = null; 

	// 录音队列
	protected int readSize = 0;
	/**
	 * Built with capacity Integer.MAX_VALUE, so the producer does not block in practice; buffers
	 * pile up until GetDataFromRecordQueue drains them or a suspend clears them.
	 */
	protected SyncQueue recordQueue = new SyncQueue();
	
	// 同步变量
	protected boolean bExit = false;
	/**
	 * Volatile because run reads it while other threads set it; start resets it to true so the
	 * loop parks before any recording.
	 */
	protected volatile boolean bSuspend = true;
	protected long blockTimeout = (long)3000.0; //启动录音的超时时间
	
	// 回调消息Handler
	protected Handler mRoutineHandler = null;
	
	// 发起接收的锁对象
	protected Object audioLockObject = new Object();
	/**
	 * Serializes SuspendRecord and ResumeRecord against each other; audioLockObject guards only
	 * releasing the recorder.
	 */
	protected Object lockObject = new Object();
	// audio文件来源
	protected int audioSource  = MediaRecorder.AudioSource.MIC;
	
	public static final String LOG_FILENAME = "I-RecordThread.txt";
	
	
	/**
	 *  构造函数
	 * @param setting
	 */
	public RecordThread(CSetting setting) 
	{
		m_sampleRate = setting.getRecordSampleRate();
		// Replaces the field default of 4 with the setting's value, which is 2 unless changed.
		m_recordBufRate = setting.getRecordBufRate();
		mRoutineHandler = setting.getRoutineHandler();
		audioSource = checkAudioSource(setting.getRecordSource());
	}
	
	/**
	 * Returns the source only if it is one of the seven listed MediaRecorder sources; any other
	 * integer falls back to MIC.
	 */
	protected int checkAudioSource(int source)
	{
		return (source==MediaRecorder.AudioSource.DEFAULT||
				source==MediaRecorder.AudioSource.CAMCORDER||
				source==MediaRecorder.AudioSource.MIC||
				source==MediaRecorder.AudioSource.VOICE_CALL||
				source==MediaRecorder.AudioSource.VOICE_DOWNLINK||
				source==MediaRecorder.AudioSource.VOICE_RECOGNITION||
				source==MediaRecorder.AudioSource.VOICE_UPLINK)?source:MediaRecorder.AudioSource.MIC;
	}

	
	/** 
	 *  休眠录音线程
	 * @return
	 */
	public boolean SuspendRecord()
	{
		synchronized (this.lockObject) {
		if(!this.bSuspend)
		{
			this.bSuspend = true;
		}
		// This block cannot be entered while run holds the monitor, which it gives up only inside
		// wait() or on exit, so the call returns after the loop has stopped the recorder, cleared
		// the queue and parked.
		synchronized (this) 
		{
		}
		}//lock
		return true;
	}

	/**
	 *  唤醒录音线程
	 * @return
	 */
	public boolean ResumeRecord()
	{
		synchronized (this.lockObject)
		{
		if(this.bSuspend)
		{
			synchronized (this)
			{
				// Runs on the caller's thread while holding the monitor, so the parked loop cannot
				// touch audioRecord meanwhile; it retries for up to blockTimeout, 3000 ms.
				if(blockForStartAudioRecord(blockTimeout)){
					this.bSuspend = false;
					// The woken loop cannot proceed until this block exits, so the 100 ms sleep
					// below passes with the loop still held back.
					notify();
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					return true;
				}else{
					// On timeout the handler receives what = -2, the thread stays suspended and
					// the method returns false.
					if(mRoutineHandler != null)
					{
						// 启动录音失败
						Message msg = mRoutineHandler.obtainMessage(-2, 0, 0, null);
						msg.sendToTarget();
					}
				}
			}
		}
		else
		{
			return true;
		}
		return false;
	}
	}
	
	// 停止线程
	public void Stop()
	{
		// Order matters: suspending first waits for the loop to park, and bExit is set before
		// interrupt so the InterruptedException thrown from wait() breaks out of the loop.
		SuspendRecord();
		this.bExit = true;
		
		interrupt();
		
		// Waits until run has released the recorder in its finally block and left the monitor.
		synchronized (this) 
		{
		}
	}
	
	// 获取录音数据
	public short[] GetDataFromRecordQueue()
	{
		// Blocks with no practical time limit until a buffer arrives; returns null if the caller
		// is interrupted while the queue is empty.
		return (short[])recordQueue.decrease();
	}
	
	// 重置(在PLAY线程起来之前调用)
	public void reset()
	{
		if(recordQueue!=null)recordQueue.clear();
	}
	
	@Override
	public synchronized void start() 
	{
		bExit = false;
		// Reset under the thread's monitor so the loop parks on its first pass; ResumeRecord is
		// needed before any audio is read.
		bSuspend = true;

		super.start();
	}

	@Override
	public void run() 
	{
		synchronized (this) 
		{
			super.run();
			
			try
			{
				// Raises the thread priority and builds the recorder if none exists; it does not
				// start recording.
				init();
						
				while(true)
				{
					if(bSuspend)
					{
						stopAudioRecord();
						
						if(recordQueue!=null)recordQueue.clear();
						
						try 
						{
						    wait();
						} 
						catch(InterruptedException e) 
						{
							if(bExit)break;
						}
					}
					
					if(bExit)break;
					
					// Fills data with readSize shorts. With readSize 4096, reads of 2048 and 2048
					// bring leftSize to 0 and the buffer is queued; if the second read returned 0
					// instead, the loop stops, the partial buffer is not queued and the error path
					// runs.
					int leftSize = readSize;
					
					int offsetInShorts = 0;
					short data[] = new short[leftSize];
					int readPacketSize = 0;
	                while ((readPacketSize = audioRecord.read(data, offsetInShorts, leftSize)) !=-3 
	                		&& readPacketSize!=-2
	                		&& readPacketSize!=0) 
	                {
	                    leftSize = leftSize - readPacketSize;
	                    offsetInShorts += readPacketSize;
	                    if (leftSize <= 0)
	                    	break;
	                }   
	                // Only the last read's result is checked; the buffer is queued when it is
	                // positive.
	                if(readPacketSize > 0)
	                {
	                	recordQueue.increase(data);
	                }
	                else
	                {
	                	// Failures while suspending or exiting are ignored; otherwise the handler
	                	// gets what = -3, the recorder is rebuilt once, and if that fails the loop
	                	// parks until ResumeRecord.
	                	if(!bSuspend && !bExit)
	                	{
		                	if(mRoutineHandler != null)
							{
								// 录音出错
								Message msg = mRoutineHandler.obtainMessage(-3, 0, 0, null);
								msg.sendToTarget();
							}
		                	releaseAudioRecord();
		                	if(!tryForStartAudioRecord())
		                	{
		                		// 重建失败则休眠，等待ResumeRecord重新启动
		                		bSuspend = true;
		                	}
	                	}
	                }
				}// while ends 
			}
			catch (Exception e) 
			{
				// Any exception ends the thread; the finally block releases the recorder and
				// clears the queue.
				e.printStackTrace();
			}
			finally 
			{
				release();
			}
		}	
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
	}
	
	
	protected void initForAudioRecord()
	{
		try
        {   
			// readSize takes the same value and sets the length of every short[] queued; the
			// recorder's buffer is m_recordBufRate times it, e.g. 2 × 4096 = 8192.
			recordBufSize = AudioRecord.getMinBufferSize(m_sampleRate,  AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            readSize = recordBufSize;
            audioRecord = new AudioRecord(audioSource, m_sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_recordBufRate * recordBufSize);
        }
        catch(Exception e)
        {
        	// On failure audioRecord keeps its previous value, which is null on every calling
        	// path, since callers create only when it is null or after releasing it.
        	Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : initForAudioRecord exception :"+e.toString());
        	e.printStackTrace();
        }
	}
	protected boolean startForAudioRecord()
	{
		try
        {
            if(audioRecord==null)return false;
            // Already recording counts as success, so a running recorder is not restarted.
            if(AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState())return true;
            
		    try
		    {
		    	if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED)
		    	{
		    		audioRecord.startRecording();
		    	
		    		// startRecording can return without the recorder entering the recording state,
		    		// so the state is checked again.
		    		if(AudioRecord.RECORDSTATE_RECORDING != audioRecord.getRecordingState())
					{
		    			return false;
					}
				    return true;
		    	}
		    	return false;
		    }
		    catch(IllegalStateException e)
	    	{
		    	Logger.shareInstance().writeLog(LOG_FILENAME, "startForAudioRecord start Exception:"+ e.toString());
	    		e.printStackTrace();
	    		return false;
	    	}
        }
        catch(Exception e)
        {
        	Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : startForAudioRecord exception :"+e.toString());
        	e.printStackTrace();
        	return false;
        }
	}	
	protected boolean tryForStartAudioRecord()//立即尝试   
	{
		// One immediate rebuild: if the current recorder will not start, it is released, recreated
		// and started once more, and that result is returned.
		if(!startForAudioRecord())
		{
			releaseAudioRecord();
			initForAudioRecord();
			return startForAudioRecord();
		}
		return true;
	}
	protected boolean blockForStartAudioRecord(long blocktimeout)//阻塞至成功或者超时返回
	{
		// Keeps recreating and starting the recorder, with no pause between attempts, until one
		// succeeds, blocktimeout ms pass since the first failure, or bExit is set; the timeout is
		// checked after each attempt, so at least one rebuild runs.
		if(!startForAudioRecord())
		{
			releaseAudioRecord();
			Date startTime = new Date ();
			do
			{
				releaseAudioRecord();
				initForAudioRecord();
				if (startForAudioRecord())
				{
					return true;
				}
				
				Date nowTime = new Date();
				if ((nowTime.getTime() - startTime.getTime()) >= blocktimeout) 
				{					
					Logger.shareInstance().writeLog(LOG_FILENAME, "blockForStartAudioRecord Timeout :"+blocktimeout);
					return false;				
				}	
			}
			while(!bExit);
			return false;
		}
		return true;
	}
	
	protected void stopAudioRecord()
	{
		try 
		{
			// stop is called only on an initialized recorder, and an IllegalStateException is
			// logged and swallowed, so callers may invoke this in any state.
			if(audioRecord!=null && audioRecord.getState()==AudioRecord.STATE_INITIALIZED)
			{
				try 
	            {
	                audioRecord.stop();
	            }
	            catch (IllegalStateException e) 
	            {
	            	Logger.shareInstance().writeLog(LOG_FILENAME, "audioRecord stop fail,state is wrong :"+e.toString());
	                e.printStackTrace();
	            }
			}
		} 
		catch (Exception e) 
		{
			Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : stopAudioRecord exception :"+e.toString());
			e.printStackTrace();
		}
	}
	
	protected void releaseAudioRecord()
	{
		// Stops, releases and nulls the recorder under audioLockObject; a later init or rebuild
		// creates a new one.
		synchronized (audioLockObject) 
		{
			try 
			{
				if(audioRecord!=null){
					stopAudioRecord();
				 	audioRecord.release();
				 	audioRecord = null;
				}
			} 
			catch (Exception e) 
			{
				Logger.shareInstance().writeLog(LOG_FILENAME, "RecordThread : releaseAudioRecord exception:"+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	
	
	protected void init()
	{
		//提升为音频线程优先级
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		if(audioRecord == null)initForAudioRecord();
	}
	
	protected void release()
	{
		releaseAudioRecord();
		
		if(recordQueue!=null)recordQueue.clear();
	}	
}
