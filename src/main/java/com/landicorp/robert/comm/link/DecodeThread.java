/*
 * Runs the receive side: start launches a daemon RecordThread, and the run loop pulls sample
 * chunks from it, logs them and feeds them to the configured decoder. When the decoder reports
 * results, each one is moved into decodeQueue, where other threads take them through
 * GetDataFromDecodeQueue. Reset, SuspendDecode and Stop act on the recorder, queue and decoder
 * together. The loop ends when stopped is set, and the recorder is then stopped and the queue
 * cleared. When the logger's debug level has bit 2 or 4 set, raw chunks are also buffered and
 * written to a file on each successful decode.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.decode.Decode;
import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.LogFile;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.LinkedList;
import java.util.Queue;

public class DecodeThread extends Thread {
	private RecordThread recordThread = null;
	/**
	 * Volatile so the loop sees the write that Stop makes from another thread.
	 */
	private volatile boolean stopped = false;
	private SyncQueue decodeQueue = new SyncQueue();

	private CSetting setting;
	private Decode decoder = null;

	/**
	 * Raw sample chunks held for the debug dump.
	 */
	private Queue debugQueue = new LinkedList();


	public DecodeThread(CSetting setting) {
		this.setting = setting;
		this.decoder = setting.getDecode();
	}

	public byte[] GetDataFromDecodeQueue() {
		return (byte[]) decodeQueue.decrease();
	}

	/**
	 * The timed overload passes the timeout in milliseconds to the queue.
	 */
	public byte[] GetDataFromDecodeQueue(Long millis) {
		return (byte[]) decodeQueue.decrease(millis.longValue());
	}

	/**
	 * Runs in this order: recorder reset, queue cleared, then decoder reinitialised from the same
	 * setting. The loop also calls it once before its first read.
	 */
	public void Reset() {
		if (recordThread != null) {
			recordThread.reset();
		}
		if (decodeQueue != null) {
			decodeQueue.clear();
		}
		if (decoder != null) {
			decoder.InitDecoder(setting);
		}
	}

	/**
	 * Returns true only when the recorder confirms the suspend; pending results are cleared and
	 * the decoder reset only in that case.
	 */
	public boolean SuspendDecode() {
		boolean bRet = false;
		if (recordThread != null) {
			// 当线程暂停时其余资源的重设放在解码线程中进行
			if (recordThread.SuspendRecord() == true) {
				Reset();
				bRet = true;
			}
		}
		return bRet;
	}

	public boolean ResumeDecode() {
		boolean bRet = false;
		if (recordThread != null) {
			bRet = recordThread.ResumeRecord();
		}
		return bRet;
	}

	/**
	 * Stops the recorder first, then sets stopped and interrupts this thread; the loop checks
	 * stopped once per pass.
	 */
	public void Stop() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		stopped = true;
		this.interrupt();
	}

	private void releaseResources() {
		if (recordThread != null) {
			recordThread.Stop();
		}
		if (decodeQueue != null) {
			decodeQueue.clear();
		}
	}

	@Override
	public synchronized void start() {
		stopped = false;
		if (recordThread == null) {
			recordThread = new RecordThread(setting);
			recordThread.setDaemon(true); // 守护线程
		}
		recordThread.start();
		super.start();
	}

	@Override
	public void run() {
		// This object's monitor is held for the whole loop, so synchronized methods such as start
		// block until run returns.
		synchronized (this) {
			super.run();

			try {
				short[] recordQueueData = null;
				int nRet = 0;
				byte[] decodeResult = null;

				Reset();

				while (stopped != true) {
					recordQueueData = recordThread.GetDataFromRecordQueue();

					if (recordQueueData != null) {
						cacheDebugRecordData(recordQueueData);
						Logger.shareInstance().writeLog(
								"DecodeThread_RecordFile.pcm",
								StringUtil.shortArrayToByteArray(recordQueueData));

						// A positive return means results are ready; they are drained until
						// GetDecodeResult returns null.
						nRet = decoder.DecodeDataStream(recordQueueData);

						if (nRet > 0) {
							while ((decodeResult = this.decoder
									.GetDecodeResult()) != null) {
								decodeQueue.increase(decodeResult);

								Logger.shareInstance().writeLog(
										"I-DecodeThread.txt",
										"Decode complete,length:"
												+ decodeResult.length);

								Logger.shareInstance().writeLog(
										"I-DecodeThread.txt",
										"Decode Stream:"
												+ StringUtil.byte2HexStr(
														decodeResult, true));

								// Each decoded frame dumps and empties the buffered chunks under
								// the reason SUCCESS.
								writeDebugRecordFile(debugQueue, "SUCCESS");

							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop; finally still stops the recorder and clears the
				// queue.
				e.printStackTrace();
			} finally {
				releaseResources();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	
	/**
	 * Mask 6 tests debug level bits 2 and 4; when neither is set the buffer is emptied so it does
	 * not grow.
	 */
	protected void cacheDebugRecordData(short[] data){
		if ((Logger.shareInstance().getCurrentDebugLevel()
				& 6) != 0) {
			debugQueue.offer(data);
		} else {
			debugQueue.clear();
		}
	}
	
	
	
	/**
	 * The file name carries the reason and the current time in milliseconds; chunks are written in
	 * arrival order and removed from q.
	 */
	protected void writeDebugRecordFile(Queue q, String reason){
		if ((Logger.shareInstance().getCurrentDebugLevel()
				& 6) == 0) {
			debugQueue.clear();
			return; 
		}
	
		String fileName = "DecodeThread_RecordFile_" + reason + "_"
				+ System.currentTimeMillis() + ".pcm";
	
		while(q.size() > 0){
			byte[] data =StringUtil.shortArrayToByteArray((short[])q.poll());
			LogFile.writeLog(fileName, data);
		}
		
	}
	
}
