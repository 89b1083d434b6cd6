/*
 * Handles request/response exchanges with a device over a Bluetooth link and prepares firmware
 * images for download. Each exchange method checks the link and busy flags under connectLock. It
 * then wraps the payload in a CommData with command byte 68, writes it through sendFrame, and arms
 * an ack timer and possibly an exchange timer. Finally it releases the lock and blocks on
 * ackCondition until that condition is opened. cancelExchange follows the same locking rules but
 * sends command 67 and returns at once. The static helpers load a packed firmware file and rebuild
 * it so it keeps only the sub-files tagged for one hardware configuration.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothManager extends CommunicationManagerBase{
	
	private static String version = "1.5.24.0107";
	private boolean abroadVersion = true;
	
	static Context context2;
	/**
	 * Guards the flags that the exchange and cancel methods read and change. Every early return
	 * unlocks first, and the exchange methods unlock before blocking, so cancelExchange can take
	 * the lock while an exchange is waiting.
	 */
	Lock connectLock = new ReentrantLock();
	boolean connected2 = false;
	/**
	 * Set to true when an exchange or cancel starts. While it is true, every exchange method
	 * refuses with -1.
	 */
	boolean connecting = false;
	int retryCount2 = 0;
	/**
	 * Recomputed from the payload size by each exchange, and forced to 1000 ms by cancelExchange.
	 */
	long ackTimeout = 1000;
	/**
	 * Holds the larger of the caller's timeout and the computed ack timeout. It is used as the
	 * delay for ExchangeTimeoutTask.
	 */
	long timeout = 1000*5;//5s
	CommunicationCallBack callback = null;
	HandlerThread connectBroadcastThread = null;
	BluetoothExchangeThread readState;
	/**
	 * Closed after each exchange frame is sent. The exchange caller then blocks on it, so the
	 * method does not return until the condition is opened.
	 */
	ConditionVariable ackCondition = new ConditionVariable();
	CommData pendingData = null;
	Timer ackTimeoutTimer = null;
	Timer heartbeatTimer = null;
	long lastActiveTime = 0;
	boolean discovering = false;
	private boolean idle = true;
	/**
	 * Holds 3 while a frame is being sent and 5 while a cancel is in progress. cancelExchange uses
	 * 5 to refuse a second cancel.
	 */
	int connectResult;
	
	private static boolean broadcastReceived = false;
	// 下载状态
	boolean downloading = false;
	private int downloadBlockCount = 0;
	

	
	
	
	 /******************************************************************************
	 * @fn readFileBytes
	 *
	 * @brief  read file to byte array
	 *
	 * @param  filePath-the absolute path of file
	 *
	 * @return the file content, or a one-byte error code (1: file not found, 2: read failed)
	 */
	private static byte[] readFileBytes(String filePath) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
				+ "filePath=" + filePath);
		FileInputStream is = null;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad FileNotFoundException--1");
			byte[] rebuf = new byte[1];
			rebuf[0] = 1;
			return rebuf;
		}

		// The buffer is sized from available() and filled with a single read. Any mismatch between
		// the two counts is reported as code 2.
		int byt = 0;
		try {
			byt = is.available();
		} catch (IOException e2) {
			
			e2.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()
					+ "downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e) {
				
				e.printStackTrace();
			}
			byte[] rebuf = new byte[1];
			rebuf[0] = 2;
			return rebuf;
		}
		byte[] szLoadBuf = new byte[byt];
		int readLen = 0;
		try {
			readLen = is.read(szLoadBuf);

		} catch (IOException e1) {

			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] rebuf = new byte[1];
			rebuf[0] = 2;
			return rebuf;
		}
		if (readLen != byt) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "file size!=readLen,size=" + byt + ",readLen=" + readLen);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] rebuf = new byte[1];
			rebuf[0] = 2;
			return rebuf;

		}
		try {
			is.close();
		} catch (IOException e) {
			
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()
					+ "is.close() failed--IOException--");
			// A failed close also throws away the bytes already read and returns code 2.
			byte[] rebuf = new byte[1];
			rebuf[0] = 2;
			return rebuf;
		}
		return szLoadBuf;
	}

	/**
	 * Rebuilds a packed image so it keeps only the sub-files whose tag matches config. The layout
	 * used here is a 128-byte header, with the CRC at bytes 16-17 and a little-endian sub-file
	 * count at bytes 18-19. After the header comes one 32-byte entry per sub-file, starting at
	 * 128, each opening with a 4-byte little-endian address and a 4-byte little-endian length. An
	 * illegal config, or no matching sub-file, returns the single byte {1}.
	 */
	private static byte[] buildPackedFile(byte[] file, String config) {
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "config=" + config);
		int fileLen = file.length;// 文件长度
		// Reads the count low byte first: bytes 0x03, 0x00 give 3 sub-files.
		int subFileNum = (file[18] & 0xFF) | ((file[19] & 0xFF) & 0xFF) << 8;
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "readLen=" + fileLen + ",fileNum2=" + subFileNum);

		// Buffers are sized to the input and trimmed to the real length before returning.
		byte[] packedFile = new byte[fileLen];// 重新生成的打包文件
		int packedFileCounter = 0;// 文件长度计数
		byte[] subFiles = new byte[fileLen];// 子文件区域
		int subFilesLen = 0;
		int newSubFileNum = 0;// 去除不必要子文件后的子文件数量
		// -------------------------------------------------包头
		System.arraycopy(file, 0, packedFile, 0, 128);
		packedFileCounter += 128;

		String strcfgStr = null;
		int hdJudgeCfgStrLen = 0;

		// Picks the tag to look for. For "H1S1" and "H2S2" it compares 4 bytes. For "H3S3" it
		// takes the text from index 5 and compares 3 bytes, padding a 2-character tag with a
		// space. For example, "H3S3-AB" gives "AB " (with a trailing space).
		if (config.contains("H1S1")) {
			hdJudgeCfgStrLen = "H1S1".length();
			strcfgStr = "H1S1";
		} else if (config.contains("H2S2")) {
			hdJudgeCfgStrLen = "H2S2".length();
			strcfgStr = "H2S2";
		} else if (config.contains("H3S3")) {

			// The length check ensures substring(5) leaves at least 2 characters.
			if (config.length() < 7) {
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
						+ "the parameter config is illegal--config.length()<7");
				byte[] rebuf = new byte[1];
				rebuf[0] = 1;
				return rebuf;
			}
			strcfgStr = config.substring(5);
			hdJudgeCfgStrLen = 3;
			if (strcfgStr.length() < 3) {
				strcfgStr = strcfgStr + " ";
			}
		} else {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "the parameter config is illegal");
			byte[] rebuf = new byte[1];
			rebuf[0] = 1;
			return rebuf;
		}

		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine() + "strcfg="
				+ strcfgStr);

		int subFileHead = 128;// 子文件1的头结构位置
		byte[] judgeHardConfigFile = new byte[hdJudgeCfgStrLen];
		String strFileName = null;
		int subFileAddr;// 子文件1在读到的二进制代码文件中的位置
		int singleSubFileLen;// 子文件1的长度
		for (int i = 0; i < subFileNum; i++) {

			// Entry i starts at 128 + 32*i, so i = 2 starts at byte 192.
			subFileHead = 128 + (i << 5);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "subFileHead=" + subFileHead);

			// The address is assembled low byte first: entry bytes 00 01 00 00 give 0x100, which
			// is 256.
			subFileAddr = (file[subFileHead + 3] & 0xFF & 0xFF) << 8;
			subFileAddr = ((subFileAddr | file[subFileHead + 2] & 0xFF) << 8)
					| file[subFileHead + 1] & 0xFF;
			subFileAddr = (subFileAddr << 8) | file[subFileHead] & 0xFF;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "addr=" + subFileAddr);

			singleSubFileLen = (file[subFileHead + 7] & 0xFF & 0xFF) << 8;
			singleSubFileLen = ((singleSubFileLen | file[subFileHead + 6] & 0xFF) << 8)
					| file[subFileHead + 5] & 0xFF;
			singleSubFileLen = (singleSubFileLen << 8)
					| file[subFileHead + 4] & 0xFF;

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "singleFileLen=" + singleSubFileLen);

			// Only a config exactly equal to "H1S1" or "H2S2" reads the tag at address+5. Every
			// other config, including longer strings that contain those tags, reads it at
			// address+48.
			if (0 != config.compareTo("H1S1")
					&& 0 != config.compareTo("H2S2")) {
				System.arraycopy(file, subFileAddr + 48, judgeHardConfigFile, 0,
						hdJudgeCfgStrLen);
			} else {
				System.arraycopy(file, subFileAddr + 5, judgeHardConfigFile, 0,
						hdJudgeCfgStrLen);
			}
			try {
				strFileName = new String(judgeHardConfigFile, new String(
						"UTF-8"));
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
						+ "strFileName=" + strFileName + ".");
				// On a match, the 32-byte entry is copied and its first 4 bytes are overwritten
				// with the sub-file's offset within the kept data. packedFileCounter then moves by
				// 4 + 28, which is one full entry. For example, kept sub-files of lengths 100 and
				// 50 get offsets 0 and 100.
				if (0 == strFileName.compareTo(strcfgStr)) {
					System.arraycopy(file, subFileHead, packedFile,
							packedFileCounter, 32);

					for (int j = 0; j < 4; j++) {
						packedFile[packedFileCounter] = (byte) (subFilesLen >> (j << 3));
						packedFileCounter++;
					}
					packedFileCounter += 28;

					System.arraycopy(file, subFileAddr, subFiles, subFilesLen,
							singleSubFileLen);

					subFilesLen = subFilesLen + singleSubFileLen;
					newSubFileNum++;

				}
			} catch (UnsupportedEncodingException e) {
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
						+ "get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
		}

		// Only when something matched is the header count rewritten, little-endian.
		if (newSubFileNum > 0) {
			// ====================修改包头中的子文件个数====================
			packedFile[18] = (byte) newSubFileNum;
			packedFile[19] = (byte) (newSubFileNum >> 8);

			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "subFileNum=" + newSubFileNum + ",newFileData[18]="
					+ packedFile[18] + ",newFileData[19]=" + packedFile[19]);
			// ====================修改包头中的子文件个数====================

			// ====================添加子文件==============================
			System.arraycopy(subFiles, 0, packedFile, packedFileCounter,
					subFilesLen);
			packedFileCounter += subFilesLen;
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "subFilesLen=" + subFilesLen);
			// ====================添加子文件==============================

			// ====================重新设置子文件信息==============================
			for (int i = 0; i < newSubFileNum; i++) {
				subFileHead = 128 + (i << 5);

				subFileAddr = (packedFile[subFileHead + 3] & 0xFF & 0xFF) << 8;
				subFileAddr = ((subFileAddr | packedFile[subFileHead + 2] & 0xFF) << 8)
						| packedFile[subFileHead + 1] & 0xFF;
				subFileAddr = (subFileAddr << 8) | packedFile[subFileHead]
						& 0xFF;

				singleSubFileLen = (packedFile[subFileHead + 7] & 0xFF & 0xFF) << 8;
				singleSubFileLen = ((singleSubFileLen | packedFile[subFileHead + 6] & 0xFF) << 8)
						| packedFile[subFileHead + 5] & 0xFF;
				singleSubFileLen = (singleSubFileLen << 8)
						| packedFile[subFileHead + 4] & 0xFF;

				// 子文件地址加上包头和子文件头的长度
				subFileAddr += (128 + (newSubFileNum << 5));

				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
						+ "addr=" + subFileAddr + ",subfileLen="
						+ singleSubFileLen);

				packedFile[subFileHead + 3] = (byte) (subFileAddr >>> 24);
				packedFile[subFileHead + 2] = (byte) (subFileAddr >> 16);
				packedFile[subFileHead + 1] = (byte) (subFileAddr >> 8);
				packedFile[subFileHead] = (byte) subFileAddr;
			}
			// ====================重新设置子文件信息==============================

			byte file1[] = new byte[packedFileCounter - 18];
			System.arraycopy(packedFile, 18, file1, 0, packedFileCounter - 18);
			CRC16 crc = new CRC16();
			short crcResult = crc.getCrc(file1);

			packedFile[16] = (byte) crcResult;
			packedFile[17] = (byte) (crcResult >> 8);

			byte[] PackFile = new byte[packedFileCounter];
			System.arraycopy(packedFile, 0, PackFile, 0, packedFileCounter);

			return PackFile;
		}
		// Finding no matching sub-file returns the same {1} as an illegal config.
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "not find bin files");

		byte[] errordata = new byte[1];
		errordata[0] = 1;
		return errordata;

	}

	/**
	 * Returns -2 if the link is not connected, -3 while downloading, and -1 if an exchange or
	 * cancel is already in progress. Otherwise it stores callback, sends the frame and returns 0,
	 * but only after ackCondition has been opened.
	 */
	@Override
	public int exchangeData(List data, long timeout, CommunicationCallBack callback) {
		connectLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (!connected2) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -3;
		}
		if (connecting) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			connectLock.unlock();
			return -1;
		}
		discovering = true;
		lastActiveTime = System.currentTimeMillis();
		this.callback = callback;
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		connecting = true;
		connectResult = 3;// sending
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			bytes[i] = (Byte) data.get(i);
		}
		// Integer division gives 2000 ms plus 1000 ms per full 3072 bytes. For example, 7000 bytes
		// gives 2 full blocks, so 4000 ms, while 3071 bytes gives 2000 ms.
		ackTimeout = data.size() / 3072 * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
		// Any earlier ack timer is cancelled first, so at most one AckTimeoutTask from these
		// methods is pending.
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new AckTimeoutTask(), ackTimeout);
		// The exchange timeout is never shorter than the ack timeout. A caller timeout of 1000
		// with a 2000 ms ack timeout yields 2000.
		if (timeout > ackTimeout) {
			this.timeout = timeout;
		} else {
			this.timeout = ackTimeout;
		}
		// The exchange timer is armed only when idle is true. Otherwise any existing
		// heartbeatTimer is left as it is.
		if (idle) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new ExchangeTimeoutTask(), this.timeout);
		}
		// The original list, not a byte array, is what gets framed, tagged with command byte 68.
		pendingData = new CommData((byte) 68, data);
		sendFrame(pendingData);
		// The condition is closed and the lock released before blocking, so the caller waits
		// without holding connectLock. The method returns 0 no matter how the wait ends.
		ackCondition.close();
		connectLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		ackCondition.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}
	
	/**
	 * Same flow as the callback overload, except the stored callback is not replaced and keeps
	 * whatever an earlier call set.
	 */
	@Override
	public int exchangeData(List data, long timeout) {
		connectLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (!connected2) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData\uff1a is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -3;
		}
		if (connecting) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			connectLock.unlock();
			return -1;
		}
		discovering = true;
		lastActiveTime = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		connecting = true;
		connectResult = 3;// sending
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			bytes[i] = (Byte) data.get(i);
		}
		ackTimeout = data.size() / 3072 * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new AckTimeoutTask(), ackTimeout);
		if (timeout > ackTimeout) {
			this.timeout = timeout;
		} else {
			this.timeout = ackTimeout;
		}
		if (idle) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new ExchangeTimeoutTask(), this.timeout);
		}
		pendingData = new CommData((byte) 68, data);
		sendFrame(pendingData);
		ackCondition.close();
		connectLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		ackCondition.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}
	
	/**
	 * Unlike the public overloads, this skips the downloading check and leaves discovering
	 * untouched, so it can run while downloading is true.
	 */
	private int exchangeDataInternal(List data, long timeout) {
		connectLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		if (!connected2) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;
		}
		if (connecting) {
			BluetoothLog.e("BluetoothCommManager", "exchanging data,can't enter exchanging data");
			connectLock.unlock();
			return -1;
		}
		lastActiveTime = System.currentTimeMillis();
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		connecting = true;
		connectResult = 3;// sending
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			bytes[i] = (Byte) data.get(i);
		}
		ackTimeout = data.size() / 3072 * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new AckTimeoutTask(), ackTimeout);
		if (timeout > ackTimeout) {
			this.timeout = timeout;
		} else {
			this.timeout = ackTimeout;
		}
		if (idle) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new ExchangeTimeoutTask(), this.timeout);
		}
		pendingData = new CommData((byte) 68, data);
		sendFrame(pendingData);
		ackCondition.close();
		connectLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		ackCondition.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}

	/**
	 * Packs the data with FrameUtil and writes the bytes through readState. A NullPointerException
	 * on this path starts a SendFailureThread, and the method still returns 0.
	 */
	private int sendFrame(CommData commdata) {
		try {
			CommFrame frame = FrameUtil.PackBluetoothFrame(commdata);
			readState.write(frame.toByteArray());
			return 0;
		} catch (NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			new SendFailureThread(this).start();
			return 0;
		}
	}

	/**
	 * Returns -2 if not connected, -4 while downloading, and -3 if a cancel is already underway.
	 * Otherwise it marks the state as canceling, and leaves connecting true so new exchanges get
	 * -1. It then arms a 1000 ms ack timer, sends command 67 with no payload, and returns 0
	 * without waiting.
	 */
	@Override
	public int cancelExchange() {
		connectLock.lock();
		if (!connected2) {
			BluetoothLog.e("BluetoothCommManager", "exhangeData Device is not open");
			connectLock.unlock();
			return -2;
		}
		if (downloading) {
			BluetoothLog.e("BluetoothCommManager", "cancelExchange: is downloading state,you cann't do anything ");
			connectLock.unlock();
			return -4;
		}
		if (connectResult == 5) {
			BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
			connectLock.unlock();
			return -3;
		}
		if (discovering) {
			discovering = false;
		}
		connectResult = 5;// canceling
		// Also resets the retry count, so the cancel starts from zero retries.
		connecting = true;
		retryCount2 = 0;
		ackTimeout = 1000L;
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new AckTimeoutTask(), ackTimeout);
		sendFrame(new CommData((byte) 67, null));
		connectLock.unlock();
		return 0;
	}

}
