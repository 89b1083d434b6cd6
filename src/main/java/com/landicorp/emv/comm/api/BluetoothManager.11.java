/*
 * Sends a firmware file to the open device over the Bluetooth link as a series of request and
 * reply exchanges. downloadFromPath reads a file, picks a mode from its suffix and passes the
 * bytes to download. downloadFile runs the whole UNS transfer itself: it checks the file, can
 * clear the device buffer, then does a CRC and length handshake, a start handshake, the 1024-byte
 * packets and an end frame. Each step fills sendBuffer, calls exchangeDataInternal, waits on
 * downloadCondition, then reads the outcome from downloadState and the reply from downloadBuffer,
 * fields shared with the rest of the class. Every return in downloadFile resets the transfer flags
 * and leaves downloadState at DOWNLOAD_END.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.util.Util;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

/**
 * Bluetooth communication manager, including firmware download over the Bluetooth link.
 */
public class BluetoothManager extends CommunicationManagerBase {
	private static String version = "1.5.24.0107"; // internal version code
	private boolean abroadVersion = true;



	boolean connected2 = false;		// whether the device is open
	int retryCount3 = 0;

	long timeout  = 5000;
	CommunicationCallBack callback = null;
	
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;
	HandlerThread connectBroadcastThread = null;
	private android.os.Handler connectBroadcastHandler = null;
	static boolean connectReceiverRegistered = false;


	boolean connectFailed = false;
	boolean bondedLastTime = false;
	boolean cancelled = false;
	boolean opening = false;
	boolean reconnecting = false;

	short rfCommMethod = -1;
	short sleepTime = -1;
	short needPair = -1;


	short pairState = -1;
	SetupConnectionThread setupThread;

	UnpackDataThread unpackThread = null;
	Handler downloadHandler = null;
	android.os.ConditionVariable abortCondition = null;
	BluetoothCommParam commParam = null;
	int retryLimit = 0;


	int recvCount = 0;


	android.os.ConditionVariable ackCondition = null;

	com.landicorp.liu.comm.api.CommData pendingData = null;



	int maxFrameSize = 75536;
	int maxBufferSize = 75536;

	boolean connected = false;
	private boolean inputLocked  = false;
	String deviceAddress = null;

	boolean pairRequested = false;
	int retryCount = 0;
	boolean receiverReady = false;
	static boolean bluetoothStarted = false;

	Timer ackTimeoutTimer = null;
	Timer heartbeatTimer = null;
	long lastActiveTime = 0;


	boolean discovering  = false;
	boolean bondCancelled = false;
	BluetoothDevice connectedDevice = null;
	static BluetoothDevice connectedDevice2 = null;

	/*
	 * idle: used to indicate whether there is data transmission under processing
	 * 
	 */
	private boolean idle = true;

	private int downloadMode = 0;									// download file type, 1 for NLP files
	/**
	 * Raw list holding the next outgoing message as Byte objects. Each step clears it and refills
	 * it before calling exchangeDataInternal, so bytes from one step never leak into the next.
	 */
	private List sendBuffer = new ArrayList();

	/**
	 * Each wait below calls block with a timeout and then close; closing resets the condition so
	 * the next block cannot return at once because of an earlier open.
	 */
	android.os.ConditionVariable downloadCondition = null;
	/**
	 * Reply area read by the handshake checks, which look only at its first five bytes. It is
	 * zeroed before every handshake exchange so bytes left from an earlier reply cannot pass a
	 * later check.
	 */
	byte[] downloadBuffer = new byte[512];
	/**
	 * Reset to zero before every exchange and on every exit from downloadFile.
	 */
	int ackCount = 0;
	/**
	 * True from the start of a transfer until any exit from downloadFile, where it is set back to
	 * false.
	 */
	boolean downloading = false;
	/**
	 * Set to true only while a data packet is being exchanged; the handshakes and the end frame
	 * run with it false.
	 */
	boolean awaitingSend = false;
	/**
	 * Both callback fields receive the caller's callback; downloadCallback2 is stored before the
	 * open check and downloadCallback only after it passes.
	 */
	DownloadCallback downloadCallback = null;
	DownloadCallback downloadCallback2 = null;

	/**
	 * Set just before each progress helper is started: the index of the frame just handled and the
	 * total number of 4096-byte frames.
	 */
	int currentFrame2 = 0;
	int totalFrames = 0;


	/**
	 * Checked before every 1024-byte packet; when set, the transfer is suspended and ends, and the
	 * flag is cleared so the next download does not stop at once.
	 */
	private boolean downloadAborted = false;
	/**
	 * When true, downloadFile first asks the device to clear its buffer; each failure in that step
	 * sets it back to false.
	 */
	private boolean  clearBufferFirst = false;

	/**
	 * Sent after the last frame; the transfer counts as done only if the reply starts with 0x60
	 * 0x05.
	 */
	private byte endFrame[] = {0x60, 0x55, 0x55, 0x55, 0x55};

	/**
	 * Outcome of the latest exchange as read by downloadFile: DOWNLOAD_RECEIVE means a handshake
	 * reply is in downloadBuffer, DOWNLOAD_SEND_OK means a data packet went through.
	 */
	DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private int downloadBlockCount = 0;





	/**
	 * Downloads a UNS firmware file to the device:
	 * 1-the file must be at least 16 bytes long and its header must be a UNS header;
	 * 2-optionally clears the device buffer: send {0x30,0x43} and wait for {0x30,0x05};
	 * 3-send {0x70,CRC_HI,CRC_Low,Len_3,Len_2,Len_1,Len_0} and wait for 0x70 with the device's CRC and last frame number;
	 * 4-send {0x06,0x42} and wait for the same bytes back;
	 * 5-send the file in frames of 4096 bytes, each as packets of 1024 bytes behind a 4 byte header;
	 * 6-send {0x60,0x55,0x55,0x55,0x55} and wait for {0x60,0x05}.
	 */
	private void downloadFile(String filePath, DownloadCallback callback){

		// Stored before the open check, so it is set even when the download fails because the
		// device is not open.
		downloadCallback2 = callback;
		// Fails fast when the device is not open, with the same reset of sendBuffer, flags and
		// state that every other exit performs.
		if((!connected2 )){
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "Device is not open");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			AltDownloadErrorNotifier6c altDownloadErrorNotifier = new AltDownloadErrorNotifier6c(this);
			altDownloadErrorNotifier.start();
			return;
		}
		int size;

		downloadCallback = callback;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		awaitingSend = false;
		ackCount = 0;
		// Cleared here as well as before each exchange, so no reply from an earlier transfer is
		// seen by this one.
		for(int i=0; i<downloadBuffer.length; i++)
			downloadBuffer[i] = 0;


		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "filePath="+filePath);
		FileInputStream is = null;
		try {
			is = new FileInputStream(filePath);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad FileNotFoundException--1");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadErrorNotifier4 downloadErrorNotifier = new DownloadErrorNotifier4(this);
			downloadErrorNotifier.start();
			return;

		}
		try {
			// available() supplies the byte count for the whole file; the array is sized from it
			// and the single read below must return exactly that many bytes.
			size = is.available();

		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad IOException--1");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			try {
				is.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}
			DownloadErrorNotifier5a downloadErrorNotifier = new DownloadErrorNotifier5a(this);
			downloadErrorNotifier.start();
			return;

		}
		byte data[] = new byte[size];
		int readLen;
		try {
			// One read must fill the whole array; a short read is not retried but handled as a
			// failure just below.
			readLen = is.read(data);
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "is.read failed--IOException--");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			try {
				is.close();
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			DownloadErrorNotifier5b downloadErrorNotifier = new DownloadErrorNotifier5b(this);
			downloadErrorNotifier.start();
			return;
		}
		// A read that returned fewer bytes than available() reported ends the download here.
		if(readLen != size) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "file size!=readLen,size="+size+",readLen="+readLen);

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			DownloadErrorNotifier5c downloadErrorNotifier = new DownloadErrorNotifier5c(this);
			downloadErrorNotifier.start();
			return;
		}
		else if(readLen < 16) {
			// Files shorter than 16 bytes cannot hold the 16-byte header tested below, so they are
			// rejected before it is copied.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "fileLen<16, no surport this file");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			try {
			    is.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
			DownloadErrorNotifier1a downloadErrorNotifier = new DownloadErrorNotifier1a(this);
			downloadErrorNotifier.start();
			return;
		}

		try {
			// The stream is closed before any exchange starts; a failure to close also ends the
			// download.
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "is.close() failed--IOException--"+ "11--");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			DownloadErrorNotifier5d downloadErrorNotifier = new DownloadErrorNotifier5d(this);
			downloadErrorNotifier.start();
			return;
		}

		// The first 16 bytes are the header; the marker may appear anywhere within them, since
		// contains is used rather than an exact match.
		byte[] fileTypeData = new byte[16];
		for(int i = 0; i<16; i++) {
			fileTypeData[i] = data[i];
		}
		try {
			// Decoded as UTF-8 only to search for the marker text.
			String fileTypeString = new String(fileTypeData, new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "fileTypeString="+fileTypeString);
			if(fileTypeString.contains("LANDI-UNS")) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "file is UNS file");
			}
			else {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "no surport type");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadErrorNotifier1b downloadErrorNotifier = new DownloadErrorNotifier1b(this);
				downloadErrorNotifier.start();
				return;
			}
		} catch (UnsupportedEncodingException e1) {
			// If UTF-8 could not be used, only a log entry is written and the transfer goes on
			// without the type check.
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "UnsupportedEncodingException");

		}


		// Optional first step: send 0x30 0x43 and require a reply starting with 0x30 0x05 within
		// 10 seconds.
		if(clearBufferFirst == true) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+ "clear device buffer");
			/* downLoad clear device's buf */
			/* send {0x30,0x43} and wait receive or timeout */
			sendBuffer.clear();
			sendBuffer.add((byte) 0x30);
			sendBuffer.add((byte) 0x43);
			ackCount = 0;
			for(int i=0; i<downloadBuffer.length; i++)
				downloadBuffer[i] = 0;
			// Handshake exchanges run with awaitingSend false and idle true and expect
			// DOWNLOAD_RECEIVE; data packets below use the opposite flags and expect
			// DOWNLOAD_SEND_OK.
			awaitingSend = false;
			idle = true;
			// A negative return means the bytes could not be sent; then nothing is waited for.
			int ret = exchangeDataInternal(sendBuffer, 10*1000);
			if(ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downloadSendData failed");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearBufferFirst = false;
				DownloadErrorNotifier downloadErrorNotifier = new DownloadErrorNotifier(this);
				downloadErrorNotifier.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition block");
			// Waits at most 10 seconds; downloadState is read only after the wait, whether it
			// ended by open or by timeout.
			downloadCondition.block(10*1000);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
			// Any state but DOWNLOAD_RECEIVE ends the download; timeout, error and any other state
			// each start a different helper constructed with this manager.
			if(downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch(downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearBufferFirst = false;
					ClearBufferTimeoutNotifier clearBufferTimeoutNotifier = new ClearBufferTimeoutNotifier(this);
					clearBufferTimeoutNotifier.start();
					return;

				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_ERROR");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearBufferFirst = false;
					DownloadDispatcherPlaceholder downloadDispatcherPlaceholder = new DownloadDispatcherPlaceholder(this);
					downloadDispatcherPlaceholder.start();
					return;
				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "default--"+ "DOWNLOAD_ERROR");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					clearBufferFirst = false;

					DownloadError16Notifier downloadError16Notifier = new DownloadError16Notifier(this);
					downloadError16Notifier.start();
					return;

				}
			}
			// Even with DOWNLOAD_RECEIVE the reply bytes must be exactly 0x30 0x05, otherwise the
			// buffer clear counts as failed.
			if((downloadBuffer[0] != 0x30) || (downloadBuffer[1] != 0x05)) {
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "clear device buf failed");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				clearBufferFirst = false;
				DownloadError16NotifierB downloadError16NotifierB = new DownloadError16NotifierB(this);
				downloadError16NotifierB.start();
				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "clear device buf successful");
		}

		CRC16 crc16 = new CRC16();
		// The CRC covers the whole file and is sent high byte first; the same two bytes are later
		// compared with the device's reply to decide whether to resume.
		short cac_uns_CRC16 = crc16.getCrc(data);
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16);
		byte cac_uns_CRC16_hi = (byte) (cac_uns_CRC16>>8);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xFF)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xFF)+",cac_uns_CRC16="+(cac_uns_CRC16&0xFFFF));

		/* downLoad pack packets */
		int halffile_size = 4096;

		// Rounds up to whole 4096-byte frames; for a 10000-byte file (10000 + 4095) / 4096 gives 3
		// frames, the last holding 1808 bytes.
		int tatalFrame = (size + halffile_size - 1)/halffile_size;

		// Only the first 7 bytes of this array are sent: 0x70, CRC high, CRC low, then the size in
		// four bytes.
		byte data2[] = new byte[20];
		data2[0] = 0x70;
		data2[1] = cac_uns_CRC16_hi ;
		data2[2] = cac_uns_CRC16_low;
		// Size goes out big-endian; 10000 is 0x2710, so the bytes are 0x00, 0x00, 0x27, 0x10.
		data2[3] = (byte)(size>>>24);
		data2[4] = (byte)(size>>16);
		data2[5] = (byte)(size>>8);
		data2[6] = (byte)size;

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "size="+size+",data[3]="+(0xFF&data2[3])+",data[4]="+(0xFF&data2[4])+",data[5]="+(0xFF&data2[5])+",data[6]="+(0xFF&data2[6]));

		int h;

		sendBuffer.clear();

		for(h=0; h<7; h++) {
			sendBuffer.add( data2[h]);
		}

		ackCount = 0;
		for(int i=0; i<downloadBuffer.length; i++)
			downloadBuffer[i] = 0;
		awaitingSend = false;
		idle = true;
		// 10-second exchange for the CRC and length handshake; the reply must start with 0x70.
		int ret = exchangeDataInternal(sendBuffer, 10*1000);
		if(ret < 0) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downloadSendData failed");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadError3Notifier downloadError3Notifier = new DownloadError3Notifier(this);
			downloadError3Notifier.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition block");
		downloadCondition.block(10*1000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
		if(downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch(downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");

				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadError3NotifierB downloadError3NotifierB = new DownloadError3NotifierB(this);
				downloadError3NotifierB.start();
				return;

			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_ERROR");
				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;


				DownloadError3NotifierC downloadError3NotifierC = new DownloadError3NotifierC(this);
				downloadError3NotifierC.start();

				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "default--"+ "DOWNLOAD_ERROR");

				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadError3NotifierD downloadError3NotifierD = new DownloadError3NotifierD(this);
				downloadError3NotifierD.start();
				return;

			}
		}
		// The reply layout is 0x70, CRC high, CRC low, then the device's last frame number in two
		// bytes.
		int tmprcv = downloadBuffer[0];
		if(tmprcv != 0x70) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "hand shake failed,tmprcv!=0x70");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadError3NotifierE downloadError3NotifierE = new DownloadError3NotifierE(this);
			downloadError3NotifierE.start();
			return;

		}
		byte rcv_CRC16_hi = downloadBuffer[1];
		byte rcv_CRC16_low = downloadBuffer[2];

		// Read as an unsigned big-endian 16-bit value; bytes 0x00 0x05 give 5, so frames 0 to 4
		// are skipped when the CRCs match.
		int rcv_lastframeno = (((int)downloadBuffer[3]<<8)&0xFF00) + ((int)downloadBuffer[4]&0xFF);
		int rcv_lastFrameno = rcv_lastframeno;
		// 0xffff is mapped to 0, so with matching CRCs every frame is still sent from the first.
		if(rcv_lastFrameno == 0xffff)
			rcv_lastFrameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcv_lastFrameno);
		// same CRC on the device: resume after the last frame it received
		boolean needReSend = false;
		// Matching CRCs mean the device holds the same file, so frames below rcv_lastFrameno are
		// skipped; differing CRCs force every frame to be sent.
		if((cac_uns_CRC16_hi == rcv_CRC16_hi) && (cac_uns_CRC16_low == rcv_CRC16_low)) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "receive crc==send crc");
			needReSend = false;
		}else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "receive crc!=send crc");
			needReSend = true;
		}
		/* END downLoad pack packets  END  */

		/* downLoad transmit data:{0x06,0x42} */



		sendBuffer.clear();
		// Start handshake: the device must echo 0x06 0x42 back before any data packet is sent.
		sendBuffer.add((byte) 0x06);
		sendBuffer.add((byte) 0x42);
		ackCount = 0;
		for(int i=0; i<downloadBuffer.length; i++)
			downloadBuffer[i] = 0;
		awaitingSend = false;
		idle = true;
		ret = exchangeDataInternal(sendBuffer, 10*1000);
		if(ret < 0) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downloadSendData failed");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadErrorMinus3Thread downloadErrorMinus3Thread = new DownloadErrorMinus3Thread(this);
			downloadErrorMinus3Thread.start();
			return;
		}
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition block");
		downloadCondition.block(10*1000);
		downloadCondition.close();
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
		if(downloadState != DownloadState.DOWNLOAD_RECEIVE) {
			switch(downloadState) {
			case DOWNLOAD_TIMEOUT:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");

				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;


				DownloadErrorMinus3Thread2 downloadErrorMinus3Thread2 = new DownloadErrorMinus3Thread2(this);
				downloadErrorMinus3Thread2.start();
				return;

			case DOWNLOAD_ERROR:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_ERROR");


				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;


				DownloadErrorMinus3Thread3 downloadErrorMinus3Thread3 = new DownloadErrorMinus3Thread3(this);
				downloadErrorMinus3Thread3.start();

				return;
			default:
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "default--"+ "DOWNLOAD_ERROR");


				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadErrorMinus3Thread4 downloadErrorMinus3Thread4 = new DownloadErrorMinus3Thread4(this);
				downloadErrorMinus3Thread4.start();
				return;

			}
		}
		// DOWNLOAD_RECEIVE alone is not enough; the first two reply bytes must match what was
		// sent.
		if((downloadBuffer[0] != 0x06) || (downloadBuffer[1] != 0x42)) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadErrorHandshakeThread downloadErrorHandshakeThread = new DownloadErrorHandshakeThread(this);
			downloadErrorHandshakeThread.start();
			return;

		}




		try {
			// 100 ms pause between the start handshake and the first data packet; an interrupt
			// here ends the download.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad IOException");
			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;

			DownloadErrorMinus100Thread downloadErrorMinus100Thread = new DownloadErrorMinus100Thread(this);
			downloadErrorMinus100Thread.start();
			return;
		}

		// sendData holds one packet's payload and frame holds the 4-byte header plus up to 1024
		// payload bytes.
		byte sendData[] = new byte[1024];
		byte frame[] = new byte[1028];
		int ikl;

		// sendLeft is always size minus sendLen once the first packet is taken.
		int sendLen = 0;		// bytes of the file consumed so far
		int sendLeft = size;

		// One pass per 4096-byte frame, each split by the inner loop into four packets at offsets
		// 0, 1024, 2048 and 3072.
		for(ikl = 0; ikl < tatalFrame; ikl++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "totalFrame="+tatalFrame+",rcvFrameno="+rcv_lastFrameno+",i="+ikl);
			for(h = 0; h < halffile_size; h += 1024) {
				// Abort is checked before each packet, so a request takes effect within one
				// packet.
				if(downloadAborted == true){
					int ret2;
					// suspendDownload returning 0 counts as success; either result starts its own
					// helper and then gets the same reset.
					if((ret2 = suspendDownload()) == 0)
					{
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoadSuspend ok");

						DownloadErrorMinus100Thread2 downloadErrorMinus100Thread2 = new DownloadErrorMinus100Thread2(this);
						downloadErrorMinus100Thread2.start();

					}else
					{
						BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "downLoadSuspend failed");

						DownloadErrorMinus100Thread3 downloadErrorMinus100Thread3 = new DownloadErrorMinus100Thread3(this);
						downloadErrorMinus100Thread3.start();
					}
					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					downloadAborted = false;

					return;
				}

				int chunkLen;
				// Once the file is used up sendLeft is 0, so the rest of the last frame yields
				// empty packets that are not sent.
				if(sendLeft > 1024) {
					chunkLen = 1024;
				}else {
					chunkLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "h=0"+",sendLen="+sendLen+",sendLeft="+sendLeft);
				int k;
				// Copies the next chunk into sendData; k ends equal to chunkLen, which is what
				// realsize takes.
				for(k=0;k<chunkLen;k++) {
					sendData[k] = data[k+sendLen];
				}
				int realsize = k;
				// The offset moves on even for packets that are skipped on resume, so file offsets
				// stay in step with the frame index.
				sendLen += realsize;
				sendLeft = size - sendLen;
				// frames the device already has are skipped when resuming
				if(realsize > 0 && (needReSend || ikl >= rcv_lastFrameno))
				{

					// Frame index goes high byte first; frame 300 gives 0x01 and 0x2C.
					frame[0] = (byte) (ikl /256);
					frame[1] = (byte) (ikl%256);
					// Marks the last packet of a frame: the fourth packet, a short packet, or the
					// packet that ends the file. For 10000 bytes frame 2 sends 1024 bytes with
					// 0x00, then 784 bytes with 0x80.
					if((h == 3072 )|| (realsize<1024) || (sendLeft == 0)) {
						frame[2] = (byte)0x80;		// last packet of the frame
					}else {
						frame[2] = 0x00;
					}
					// Fourth header byte is always zero.
					frame[3] = 0;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "sendData[2]="+frame[2]+",sendData[3]="+frame[3]+",realsize="+realsize);
					// Payload follows the 4-byte header; only realsize+4 bytes are queued, so a
					// short final packet is not padded.
					System.arraycopy(sendData, 0, frame, 4, realsize);

					sendBuffer.clear();

					for(int i = 0 ; i<realsize+4 ; i++){
						sendBuffer.add(frame[i]);
					}
					// Data packets run with awaitingSend true and idle false, unlike the
					// handshakes.
					awaitingSend = true;
					idle = false;
					// Each packet gets a 1-second exchange timeout, but the wait below still
					// allows up to 10 seconds for DOWNLOAD_SEND_OK.
					ret =exchangeDataInternal(sendBuffer, 1000);
					if(ret < 0) {
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downloadSendData failed");

						sendBuffer.clear();
						downloading = false;
						awaitingSend = false;
						ackCount = 0;
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						DownloadErrorMinus100Thread4 downloadErrorMinus100Thread4 = new DownloadErrorMinus100Thread4(this);
						downloadErrorMinus100Thread4.start();
						return;
					}
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition block");
					downloadCondition.block(10*1000);
					downloadCondition.close();
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
					// A data packet counts as delivered only with DOWNLOAD_SEND_OK; no reply bytes
					// are checked for packets.
					if(downloadState != DownloadState.DOWNLOAD_SEND_OK) {
						switch(downloadState) {
						case DOWNLOAD_TIMEOUT:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");

							sendBuffer.clear();
							downloading = false;
							awaitingSend = false;
							ackCount = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							DownloadErrorMinus100Thread7 downloadErrorMinus100Thread7 = new DownloadErrorMinus100Thread7(this);
							downloadErrorMinus100Thread7.start();
							return;

						case DOWNLOAD_ERROR:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_ERROR");

							sendBuffer.clear();
							downloading = false;
							awaitingSend = false;
							ackCount = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;
							DownloadProgressCurrentThread downloadProgressCurrentThread = new DownloadProgressCurrentThread(this);
							downloadProgressCurrentThread.start();
							return;


						default:
							BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "default--"+ "DOWNLOAD_ERROR");

							sendBuffer.clear();
							downloading = false;
							awaitingSend = false;
							ackCount = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							DownloadErrorMinus100NotifyThread downloadErrorMinus100NotifyThread = new DownloadErrorMinus100NotifyThread(this);
							downloadErrorMinus100NotifyThread.start();
							return;

						}
					}

					try {
						// 30 ms gap between packets that were sent; an interrupt ends the
						// download.
						Thread.sleep(30);
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad IOException");

						sendBuffer.clear();
						downloading = false;
						awaitingSend = false;
						ackCount = 0;
						idle = true;
						downloadState = DownloadState.DOWNLOAD_END;

						DownloadErrorMinus100RetryThread downloadErrorMinus100RetryThread = new DownloadErrorMinus100RetryThread(this);
						downloadErrorMinus100RetryThread.start();
						return;
					}

				}
			}
			// Progress is reported only for frames that were actually sent, so a resumed transfer
			// starts reporting at rcv_lastFrameno.
			if(needReSend || ikl >= rcv_lastFrameno)
			{

				currentFrame2 = ikl;
				totalFrames = tatalFrame;

				DownloadErrorMinus100ReportThread  bluetoothDownloadErrorMinus100ReportThread = new DownloadErrorMinus100ReportThread(this);

				bluetoothDownloadErrorMinus100ReportThread.start();
			}
		}

		if(ikl == tatalFrame) {
			/* BEGIN last frame receive */



			sendBuffer.clear();

			// End frame is sent only after every frame has been handled.
			for(int i = 0 ; i<endFrame.length ; i++){
				sendBuffer.add( endFrame[i]);
			}
			ackCount = 0;
			for(int i=0; i<downloadBuffer.length; i++)
				downloadBuffer[i] = 0;
			awaitingSend = false;
			idle = true;

			// Timeout grows with file size: 6000 ms plus 0.04 ms per byte, so a 100000-byte file
			// waits 10000 ms.
			long lastReceTotaltimeout = 6*1000L+(long)(0.04*size);
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "size="+size+",timeout="+lastReceTotaltimeout);
			ret =  exchangeDataInternal(sendBuffer, lastReceTotaltimeout);
			if(ret < 0) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downloadSendData failed");

				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadErrorMinus100LateThread downloadErrorMinus100LateThread = new DownloadErrorMinus100LateThread(this);
				downloadErrorMinus100LateThread.start();

				return;
			}
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition block");
			// The wait runs 5 ms past the exchange timeout so the exchange can report its timeout
			// before the wait itself runs out.
			downloadCondition.block(lastReceTotaltimeout+5);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
			if(downloadState != DownloadState.DOWNLOAD_RECEIVE) {
				switch(downloadState) {
				case DOWNLOAD_TIMEOUT:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_TIMEOUT");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;
					DownloadErrorMinus4Thread downloadErrorMinus4Thread = new DownloadErrorMinus4Thread(this);
					downloadErrorMinus4Thread.start();
					return;

				case DOWNLOAD_ERROR:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "DOWNLOAD_ERROR");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					DownloadErrorMinus5Thread downloadErrorMinus5Thread = new DownloadErrorMinus5Thread(this);
					downloadErrorMinus5Thread.start();
					return;


				default:
					BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "default--"+ "DOWNLOAD_ERROR");

					sendBuffer.clear();
					downloading = false;
					awaitingSend = false;
					ackCount = 0;
					idle = true;
					downloadState = DownloadState.DOWNLOAD_END;

					DownloadErrorMinus1Thread2 downloadErrorMinus1Thread2 = new DownloadErrorMinus1Thread2(this);
					downloadErrorMinus1Thread2.start();
					return;

				}
			}
			// Success requires the reply to start with 0x60 0x05; anything else starts the failure
			// helper.
			if((downloadBuffer[0] == 0x60) && (downloadBuffer[1] == 0x05)) {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "Download successful");

				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;

				DownloadCompleteThread downloadCompleteThread = new DownloadCompleteThread(this);
				downloadCompleteThread.start();
				// closeResource runs only on this success path, after the completion helper has
				// been started.
				closeResource();
				return;
			}else  {
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");


				sendBuffer.clear();
				downloading = false;
				awaitingSend = false;
				ackCount = 0;
				idle = true;
				downloadState = DownloadState.DOWNLOAD_END;
				DownloadErrorMinus100FinishThread downloadErrorMinus100FinishThread = new DownloadErrorMinus100FinishThread(this);
				downloadErrorMinus100FinishThread.start();

				return;
			}


			/* END last frame receive */
		}else {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "Download failed--"+ikl+" files downloaded");


			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;
			DownloadIncompleteThread downloadIncompleteThread = new DownloadIncompleteThread(this);
			downloadIncompleteThread.start();
			return;


		}

	}






	private void downloadFromPath(String filePath, DownloadCallback callback) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "filePath="+filePath);


		// Reset on every call, so a previous call's mode never carries over; set to 1 only for the
		// suffix below.
		downloadMode = 0;
		downloadCallback2 = callback;
		downloadCallback = callback;
		// endsWith is case-sensitive, so only the all-upper and all-lower suffix forms select mode
		// 1.
		if(filePath.endsWith("NLP") ||filePath.endsWith("nlp")){
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "newLand download--0");
			downloadMode = 1;
		}

		// A result of one byte is handled as a status code rather than file content.
		byte readData[] = readFileBytes(filePath);

		int readLen = readData.length;
		if(readLen == 1) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad FileNotFoundException");
			// Codes 0x01 and 0x02 start different helpers; any other code returns without starting
			// one.
			switch(readData[0]){
			case 0x01:
				DownloadErrorMinus5AltThread 	downloadErrorMinus5AltThread = new DownloadErrorMinus5AltThread(this);
				downloadErrorMinus5AltThread.start();
				return;
			case 0x02:
				DownloadErrorMinus15ThreadPlaceholder downloadErrorMinus15ThreadPlaceholder = new  DownloadErrorMinus15ThreadPlaceholder(this);
				downloadErrorMinus15ThreadPlaceholder.start();
				break;
			default:
				break;
			}

			return;
		}
		else if(readLen < 16) {
			// Lengths 2 to 15 cannot hold the 16-byte header, so they are rejected before download
			// is called.
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "fileLen<16, no surport this file");

			DownloadErrorMinus1Thread2Placeholder downloadErrorMinus1Thread2Placeholder = new DownloadErrorMinus1Thread2Placeholder(this);
			downloadErrorMinus1Thread2Placeholder.start();
			return;

		}
		// Files of at least 16 bytes go to download together with the caller's callback;
		// downloadMode has already been set for this file.
		download(readData, callback);
	}

}
