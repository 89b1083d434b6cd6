/*
 * Drives a file download to the connected device and a suspend command, both through the
 * exchangeDataInternal call inherited from CommunicationManagerBase. downloadData runs in a fixed
 * order: a type handshake, then a header with the data's CRC16 and length, then the payload in
 * 4096-byte frames sent as 1024-byte blocks. After every send, the calling thread waits up to ten
 * seconds on downloadCondition and then reads downloadState and downloadBuffer, so the reply path
 * must fill both and open the condition. Every failure resets the shared download flags, sets
 * DOWNLOAD_END and returns -1, and most failure paths start a small thread to report the error.
 * Each frame that is actually sent also starts a progress thread.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BluetoothManager extends CommunicationManagerBase {

	private static String version = "1.5.24.0107";

	int retryCount3 = 0;

	/**
	 * The well-known Bluetooth Serial Port Profile service UUID.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Set before each exchangeDataInternal call: true for handshake, header and suspend messages,
	 * false for data blocks, and true again on every failure path.
	 */
	private boolean idle = true;
	static boolean debugMode = false;

	static short defaultRfParam = -1;
	static short defaultPairParam = -1;

	static boolean connectWaiting = false;
	static int connectCount = 0;
	int connectResult;
	int bondState = -1;
	DeviceSearchListener searchListener2 = null;

	Map deviceMap = null;

	boolean adapterEnabled = false;
	ConditionVariable enableCondition = null;

	Context appContext = null;

	ExchangeState openState = ExchangeState.NOTSTART;

	/**
	 * Built on the main looper, so the messages it handles are processed on the main thread.
	 */
	private AdapterInitHandler handler = new AdapterInitHandler(this, Looper.getMainLooper());

	Object lock = new Object();
	/**
	 * Outgoing message, built as boxed Byte values and shared by every send, so it is cleared
	 * before each message is assembled and again on failure.
	 */
	private List sendBuffer = new ArrayList();

	/**
	 * Each wait blocks for up to 10000 ms and then closes the condition, so the next wait starts
	 * closed. It must be non-null before downloadData or suspendDownload runs, because both call
	 * block on it.
	 */
	ConditionVariable downloadCondition = null;

	/**
	 * Reply bytes checked after each wait. Byte [0] is the reply code. In the handshake reply,
	 * [1..2] hold a CRC16 and [3..4] a frame number. The buffer is zeroed before a download or
	 * suspend so that a stale reply cannot pass the checks.
	 */
	byte[] downloadBuffer = new byte[512];
	int ackCount = 0;
	boolean downloading = false;
	/**
	 * True while data blocks are being sent. False during handshakes and after any failure.
	 */
	boolean awaitingSend = false;

	private int downloadFileType = 0;
	private boolean downloadSuspended = false;
	/**
	 * Frame index and frame total for the latest progress report, written just before a progress
	 * thread starts. The total is replaced by downloadFileType when downloadSuspended is set.
	 */
	int currentFrame2 = 0;
	int totalFrames = 0;
	/**
	 * Checked after every wait. The handshake and header need DOWNLOAD_RECEIVE and data blocks
	 * need DOWNLOAD_SEND_OK. It is forced to DOWNLOAD_END on every failure.
	 */
	DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private int downloadBlockCount = 0;

	/**
	 * Returns 0 once every frame has been sent and acknowledged, and -1 on any failure. msgLen
	 * sets the header length and the frame count, and the device's handshake reply decides whether
	 * sending resumes at a later frame or starts over.
	 */
	private int downloadData(byte[] data, final int type, int msgLen) {

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		awaitingSend = false;
		ackCount = 0;
		for (int i = 0; i < downloadBuffer.length; i++) {
			downloadBuffer[i] = 0;
		}
		sendBuffer.clear();
		// The handshake is two bytes: 0x50 followed by a letter naming the download type. An
		// unsupported type aborts before anything is sent.
		sendBuffer.add((byte) 0x50);
		if (type == CTRL) {
			sendBuffer.add((byte) 'C');
		} else if (type == USER) {
			sendBuffer.add((byte) 'U');
		} else if (type == PARA) {
			sendBuffer.add((byte) 'P');
		} else if (type == FONT) {
			sendBuffer.add((byte) 'D');
		} else if (type == USCFG) {
			sendBuffer.add((byte) 'G');
		} else if (type == DBCFG) {
			sendBuffer.add((byte) 'H');
		} else if (type == PROMPT) {
			sendBuffer.add((byte) 'O');
		} else if (type == BTFW) {
			sendBuffer.add((byte) 'Q');
		} else if (type == GM) {
			sendBuffer.add((byte) 'I');
		} else if (type == NEWLAND) {
			sendBuffer.add((byte) 'N');
		} else {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "no surport type");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			(new DownloadErrorMinus1Thread(this)).start();

			return -1;

		}
		int result;

		idle = true;
		if ((result = exchangeDataInternal(sendBuffer, 5000L)) < 0) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			(new DownloadErrorMinus3Thread6(this)).start();

			return -1;

		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		// Anything other than DOWNLOAD_RECEIVE after this wait, including a wait that ends with no
		// reply, aborts the download.
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
		if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch (downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread7(this)).start();

				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread8(this)).start();

				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread9(this)).start();

				return -1;

			}
		}

		// handshake reply: 0x50, CRC16 of the data the device holds, last received frame number
		byte tmprcv = downloadBuffer[0];
		if (tmprcv != 0x50) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x50");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			(new DownloadErrorMinus3Thread10(this)).start();

			return -1;

		}
		byte rcv_CRC16_hi = downloadBuffer[1];
		byte rcv_CRC16_low = downloadBuffer[2];
		// Big-endian frame number, e.g. bytes 0x01,0x02 give 258. 0xFFFF is treated as no frames
		// held, so sending starts at frame 0.
		int rcvFrameno = (downloadBuffer[3] << 8 & 0xFF00) + (downloadBuffer[4] & 0xFF);
		if (rcvFrameno == 0xFFFF) {
			rcvFrameno = 0;
		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "rcv_CRC16_hi = " + rcv_CRC16_hi + ",rcv_CRC16_low="
				+ rcv_CRC16_low + ",rcvFrameno=" + rcvFrameno);

		sendBuffer.clear();
		byte[] firstHeader = new byte[20];
		firstHeader[0] = 0x06;
		CRC16 crc16 = new CRC16();
		int crc16flag = 0;
		short xorrcv;
		// CRC16 of the whole data array. If it differs from the CRC the device reported, crc16flag
		// forces every frame to be sent instead of resuming at rcvFrameno.
		xorrcv = crc16.getCrc(data);
		byte XorLowrcv = (byte) (xorrcv);
		byte XorHirecv = (byte) (xorrcv >> 8);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (xorrcv & 0xFFFF) + ",data_CRC16_hi="
				+ (XorHirecv & 0xFF) + ",data_CRC16_low=" + (XorLowrcv & 0xFF));
		if (XorHirecv != rcv_CRC16_hi || XorLowrcv != rcv_CRC16_low) {
			crc16flag = 1;
		}
		// The header is 0x06, this data's CRC16 (high byte, then low), and msgLen as four
		// big-endian bytes: seven bytes in all. For example, msgLen 10000 (0x2710) is sent as 00
		// 00 27 10.
		firstHeader[1] = XorHirecv;
		firstHeader[2] = XorLowrcv;
		// Ceiling division: msgLen 10000 gives (10000 + 4095) / 4096 = 3 frames. msgLen 0 gives 0
		// frames, and the method returns 0 without sending any data.
		int totalFrame = (msgLen + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + msgLen + ",totalframe=" + totalFrame
				+ ",rcvFrameno=" + rcvFrameno);

		firstHeader[3] = (byte) (msgLen >>> 24);
		firstHeader[4] = (byte) (msgLen >> 16);
		firstHeader[5] = (byte) (msgLen >> 8);
		firstHeader[6] = (byte) msgLen;
		for (int i = 0; i < 7; i++) {
			sendBuffer.add(firstHeader[i]);
		}
		idle = true;
		if ((result = exchangeDataInternal(sendBuffer, 5000L)) < 0) {
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			(new DownloadErrorMinus3Thread11(this)).start();

			return -1;

		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
		if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch (downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread12(this)).start();

				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread13(this)).start();

				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				(new DownloadErrorMinus3Thread14(this)).start();

				return -1;

			}
		}

		tmprcv = downloadBuffer[0];
		// The header must be acknowledged with 0x06 before any data is sent.
		if (tmprcv != 0x06) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "hand shake failed,tmprcv!=0x06");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			(new DownloadErrorMinus3Thread15(this)).start();
			return -1;

		}

		try {
			// Short pause after the header ack and before the first block. An interrupt here
			// aborts the download.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad IOException");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			(new DownloadErrorMinus100Thread5(this)).start();
			return -1;

		}

		int i=0;

		int sendlen = 0;
		int sendLen = 0;
		// sendLen is the running offset into data and sendlen is the size of the current block;
		// the names differ only by case.
		int sendLeft = msgLen;
		byte[] sendByte = new byte[1024];
		byte[] htmpbuf = new byte[4 + 1024];

		// each 4096-byte frame goes out in 1024-byte blocks
		for (i = 0; i < totalFrame; i++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "totalFrame=" + totalFrame + ",rcvFrameno=" + rcvFrameno
					+ ",i=" + i);
			for (int h = 0; h < 4096 / 1024; h++) {
				awaitingSend = true;
				if (sendLeft > 1024) {
					sendlen = 1024;
				} else {
					sendlen = sendLeft;
				}

				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "h=0" + ",sendLen=" + sendLen + ",sendLeft="
						+ sendLeft);
				int j;
				for (j = 0; j < sendlen; j++) {
					sendByte[j] = data[sendLen + j];
				}
				// The offset advances even for frames that are skipped, so a resumed frame still
				// reads from its index times 4096.
				sendLen = sendLen + j;
				sendLeft = msgLen - sendLen;
				// frames the device already holds with a matching CRC are skipped
				if (crc16flag != 0 || i >= rcvFrameno) {
					// A 0-byte block is not sent. This happens for the trailing blocks of the last
					// frame.
					if (sendlen > 0) {
						htmpbuf[0] = (byte) (i / 256);// frame high
						htmpbuf[1] = (byte) (i % 256);// frame low
						// Flag 0x01 marks the last block of a frame: the fourth block, a short
						// block, or the block that uses up the data. With msgLen 10000, frame 2
						// starts at offset 8192. Block 0 carries 1024 bytes with flag 0x00 and
						// leaves 784. Block 1 carries 784 with flag 0x01. Blocks 2 and 3 are empty
						// and skipped.
						if (h == 3 || sendlen < 1024 || sendLeft <= 0) {
							htmpbuf[2] = 0x01;
						} else {
							htmpbuf[2] = 0x00;
						}
						htmpbuf[3] = 0x00;
						System.arraycopy(sendByte, 0, htmpbuf, 4, sendlen);
						sendBuffer.clear();
						for (int k = 0; k < (4 + sendlen); k++) {
							sendBuffer.add(htmpbuf[k]);
						}

						idle = false;
						// Data blocks use a 1000 ms send timeout, against 5000 ms for the
						// handshake and header.
						if ((result = exchangeDataInternal(sendBuffer, 1000L)) < 0) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
							sendBuffer.clear();
							downloading = false;
							awaitingSend = false;
							ackCount = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							(new DownloadSendFailThread(this)).start();

							return -1;

						}
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
						downloadCondition.block(10000);
						downloadCondition.close();
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
						// Each block must be answered with DOWNLOAD_SEND_OK, not the
						// DOWNLOAD_RECEIVE the handshakes expect. These failure paths start no
						// error-report thread.
						if (downloadState != DownloadState.DOWNLOAD_SEND_OK) {
							switch (downloadState) {
							case DOWNLOAD_TIMEOUT:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
								sendBuffer.clear();
								downloading = false;
								awaitingSend = false;
								ackCount = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								sendBuffer.clear();
								downloading = false;
								awaitingSend = false;
								ackCount = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								return -1;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								sendBuffer.clear();
								downloading = false;
								awaitingSend = false;
								ackCount = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;

								return -1;
							}
						}
					}

				}
			}
			// Progress is reported only for frames sent in this run, so frames skipped on resume
			// produce no report.
			if (crc16flag != 0 || i >= rcvFrameno) {
				if (downloadSuspended) {
					currentFrame2 = i;
					totalFrames = downloadFileType;
					(new DownloadProgressOffsetThread(this)).start();
				} else {
					currentFrame2 = i;
					totalFrames = totalFrame;
					(new DownloadProgressThread(this)).start();
				}
			}

		}

		// Every failure inside the loop returns early, so reaching this point means the loop ran
		// to totalFrame.
		if (i == totalFrame) {
			return 0;
		} else {
			return -1;
		}

	}

	/**
	 * Sends the five-byte command FF FF FF FF 'S' with a 10000 ms timeout and waits up to 10 s for
	 * the reply. Returns 0 only when the state is DOWNLOAD_RECEIVE and the reply starts with 0x06
	 * 'S'. Any other outcome returns -1.
	 */
	private int suspendDownload() {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "download suspend");

		byte[] suspendCmd = new byte[20];
		suspendCmd[0] = -1;
		suspendCmd[1] = -1;
		suspendCmd[2] = -1;
		suspendCmd[3] = -1;
		suspendCmd[4] = 'S';

		sendBuffer.clear();
		for (int i = 0; i < 5; i++) {
			sendBuffer.add(suspendCmd[i]);
		}
		ackCount = 0;
		// Cleared so that a leftover download reply cannot look like the 0x06 'S' answer.
		for (int i = 0; i < downloadBuffer.length; i++) {
			downloadBuffer[i] = 0;
		}
		awaitingSend = false;
		int result;
		idle = true;
		if ((result = exchangeDataInternal(sendBuffer, 10000L)) < 0) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			return -1;

		}

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
		downloadCondition.block(10000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
		if (downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch (downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_TIMEOUT");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				return -1;
			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				return -1;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				return -1;

			}
		}

		if (downloadBuffer[0] != 0x06 || downloadBuffer[1] != 'S') {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
			// Unlike the other failures, a wrong reply code returns without resetting the download
			// flags or downloadState.
			return -1;
		} else {
			return 0;
		}

	}

}
