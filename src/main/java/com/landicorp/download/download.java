/*
 * Sends a file to a connected device over a CommunicationManagerBase using a blocking
 * request-and-reply byte protocol, and reports results only by starting notifier objects. Each
 * exchange follows one pattern on shared state: clear sendBuffer and receiveBuffer, call
 * exchangeData with this object as callback, wait on sendOkCondition, then usually on
 * dataReadCondition, and close each after waiting. The callbacks onSendOK, onReceive and onError
 * post messages to handler, and the waiting methods then read sendErrorCode and receiveBuffer.
 * downLoad probes the device with 0x80: a reply leads to downloadFile, which sends one UNS image
 * in 4096-byte frames; no reply leads to downloadOldProtocol, readFileBytes, downloadFileData and
 * one sendFileBlock per file or sub-file.
 */
package com.landicorp.download;

import android.os.ConditionVariable;
import android.os.Handler;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.util.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance drives one download at a time, since the conditions, buffers and counters are
 * instance fields reused by every exchange; it passes itself to exchangeData so the device's
 * replies arrive through the callback methods at the end.
 */
public class download implements CommunicationCallBack{
	/**
	 * When false, both downLoad overloads skip the 0x80 probe and go straight to the old-protocol
	 * path; the four-argument overload only filters and sends while this is false.
	 */
	private boolean abroadVersion = true;	//国外版本，支持新的下载协议
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1;	//不支持此种类型的文件下载
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2;	//UNS文件中的单个文件类型不支持下载
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3;	//握手失败，下载失败
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4;	//文件路径错误
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5;	//文件操作失败
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6;	//设备未打开
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7;	//已在下载状态
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8;	//未收到ACK包
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9;	//成帧错误
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10;	//交互状态错误
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11;	//蓝牙连接已断开
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12;	//握手超时
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13;	//UNS文件的CRC校验失败
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14;	//取消下载成功
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15;	//取消下载失败
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16;	//清空设备缓冲区数据失败
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17;	//通信方式不是全双工
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18;	//没有找到匹配的文件
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100;	//未知错误
	/**
	 * File type ids that downloadFileData derives from the 16-byte file header; sendFileBlock maps
	 * each to the second byte of its 0x50 command, and has no mapping for UNS, which is only split
	 * into sub-files.
	 */
	public static final int CTRL = 0;
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG= 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;	//BT固件
	public static final int GM = 9;
	/**
	 * Type used instead of the header lookup when newLandMode is 1, in which case sendFileBlock
	 * sends 0x4E as the type byte.
	 */
	public static final int NEWLAND = 50;	//Newland download
	/**
	 * 1 when the path ends in "NLP" or "nlp", else 0; reset to 0 on each old-protocol entry so an
	 * earlier download's value does not carry over.
	 */
	private int newLandMode = 0;
	/**
	 * Set from the dlCB argument at every entry point, before any notifier is started.
	 */
	DownloadCallback callback = null;
	/**
	 * Raw list of boxed bytes reused for every outgoing message; each sender clears it before
	 * adding bytes, and failure paths clear it too.
	 */
	private List sendBuffer =new ArrayList();	//要发送的数据
	/**
	 * Reply bytes are read from here once dataReadCondition opens; it is zeroed before most
	 * exchanges so bytes left from an earlier reply cannot satisfy the next check, such as the
	 * 0x70 or 0x06 tests.
	 */
	byte[] receiveBuffer = new byte[512];	//存储接收的数据
	/**
	 * Created anew in each downLoad call; block(timeout) returns false on timeout, and close()
	 * after each wait makes the next wait block again until it is reopened.
	 */
	ConditionVariable dataReadCondition = null;
	/**
	 * Waited on after every exchangeData call; a false return or a non-zero sendErrorCode counts
	 * as a failed send.
	 */
	ConditionVariable sendOkCondition = null;
	/**
	 * Started by each downLoad call before its first exchange and stopped through
	 * releaseReceiveThread.
	 */
	private MessageLoopThread receiveThread = null;
	/**
	 * Target of the callback messages: what 1 for a completed send and what 2 for received data or
	 * an error. While it is null, callbacks are only logged and dropped.
	 */
	Handler handler = null;
	/**
	 * Reset to 0 at the start of each downLoad call; every send wait checks it together with the
	 * block() result.
	 */
	int sendErrorCode = 0;	//发送错误码,sendErrorCode=0无错误
	/**
	 * Checked only after the 0x80 probe, where fewer than 2 bytes means an unusable reply;
	 * elsewhere it is just reset to 0.
	 */
	int receiveLength = 0;	//接收到的数据的长度
	/**
	 * Set only by newDownload and read only by downloadFile, so the buffer-clear step happens only
	 * on the new-protocol path.
	 */
	private boolean clearBufferMode = false;	//清空设备的缓冲区模式，true:下载前，清空设备的缓冲区；false:不做缓冲的清空。
	/**
	 * Polled by downloadFile before each 2048-byte packet and reset once the suspend exchange
	 * finishes; the old-protocol loops do not read it.
	 */
	private boolean suspendRequested = false;	//true:下载过程中我们请求终止；false:没有终止请求
	/**
	 * Zero-based index of the frame just sent, written right before a progress notifier is started
	 * together with totalFrames.
	 */
	int currentFrame = 0;	//当前帧个数
	int totalFrames = 0;	//总帧数

	/**
	 * Five-byte message sent after all frames of a download, on both protocol paths.
	 */
	private byte[] endFrame = {(byte)0x60, (byte)0x55, (byte)0x55, (byte)0x55, (byte)0x55};
	/**
	 * True while a UNS image is sent sub-file by sub-file; it makes sendFileBlock start
	 * OffsetProgressNotifier instead of ProgressNotifier.
	 */
	private boolean unsFileMode = false;
	/**
	 * Sum of ceil(length/4096) over all sub-files; for example, sub-files of 5000 and 8192 bytes
	 * give 2 + 2 = 4.
	 */
	int allFileTotalFrames = 0;
	/**
	 * Frames of the sub-files already finished, increased after each successful sendFileBlock; UNS
	 * progress passes it as totalFrames.
	 */
	private int sentFrameCount = 0;	//已发送的帧个数
	/**
	 * Time allowed for each data packet's send to complete: 25000 ms on the audio jack channel and
	 * 3000 ms otherwise; command exchanges keep their fixed 3000 ms.
	 */
	private int sendTimeout = 3000;

	/**
	 * 取消下载的接口
	 */
	public void cancelDownload(){
		// Only raises the flag; a running downloadFile sees it before its next packet, sends the
		// suspend command and then returns.
		BluetoothLog.w("download",Util.getMethodLine()+"set bDownloadSuspend = true");
		suspendRequested = true;	//请求下载终止
	}

	/**
	 * 新的下载,除下载前清空设备缓冲区外与普通下载相同
	 * @param mManager
	 * @param path
	 * @param dlCB
	 */
	public void newDownload(CommunicationManagerBase mManager, String path, DownloadCallback dlCB){
		BluetoothLog.w("download",Util.getMethodLine()+"set bDownloadClear = true");
		// The flag stays set for the whole downLoad call, because downLoad blocks until the
		// download ends; it is then cleared so later plain downloads skip the buffer-clear step.
		clearBufferMode = true;
		downLoad(mManager, path, dlCB);
		clearBufferMode = false;
	}

	/**
	 * 普通下载
	 * 功能：用于将文件下载到设备中。
	 * @param mManager 通信管理实例
	 * @param path 文件存放的路径
	 * @param dlCB 下载结果的回调
	 */
	public void downLoad(CommunicationManagerBase mManager, String path, DownloadCallback dlCB){
		// Runs entirely on the caller's thread and can block for many seconds on the condition
		// variables; the outcome reaches the caller only through the notifier objects started
		// along the way.
		BluetoothLog.w("download",Util.getMethodLine()+"downLoad(mManager, path, dlCB) begin");
		callback = dlCB;	//保存下载结果回调
		// These checks come before the receive thread exists, so these early returns have nothing
		// to release.
		if(mManager.isConnected() == false){	//设备未打开
		    BluetoothLog.e("download",Util.getMethodLine()+"device is not open");
			new ErrorNotifierMinus6(this).start();
			return;
	    }
		int communicationMode = mManager.getCommunicationMode();	//通信方式
		// Mode 1 is the only one accepted; any other value ends the download before anything is
		// sent.
		if(communicationMode != 1){	//通信方式不是全双工
			BluetoothLog.e("download",Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new ErrorNotifierMinus17_2(this).start();
			return;
		}
		//音频口通信时加长发送超时
		if(mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
			sendTimeout = 25000;
			BluetoothLog.w("download",Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}else{
			sendTimeout = 3000;
			BluetoothLog.w("download",Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}	
		// Cleared before the new conditions are created so a failure left from an earlier download
		// does not fail the first send.
		sendErrorCode = 0;	//错误码改为无错误
		// Fresh condition variables per call, so an open state left by a previous run cannot make
		// the first wait return at once.
		dataReadCondition = new ConditionVariable();
		sendOkCondition = new ConditionVariable();
		BluetoothLog.e("download",Util.getMethodLine()+"creat receiveDataThread");
		// Started before the first exchangeData; every exit path after this point calls
		// releaseReceiveThread.
		receiveThread = new MessageLoopThread(this, (byte) 0);
		receiveThread.start();
		if(!abroadVersion){
			BluetoothLog.w("download",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			downloadOldProtocol(mManager, path, dlCB);
			releaseReceiveThread();	//释放接收线程
			return;
		}
		// The probe is the single byte 0x80; whether the device answers within 3000 ms decides
		// which protocol is used.
		sendBuffer.clear();
		sendBuffer.add((byte)0x80);
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		receiveLength = 0;
		mManager.exchangeData(sendBuffer, 3000L, this);
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
		// Waits up to 3000 ms for the send to finish; a timeout or error here ends the download
		// instead of falling back to the old protocol.
		boolean ret = sendOkCondition.block(3000L);
		sendOkCondition.close();
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
		if((ret == true)&&(sendErrorCode == 0)){
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
			// A send that completes but gets no reply within 3000 ms is taken to mean the device
			// lacks the new protocol, so the old-protocol path runs.
			ret = dataReadCondition.block(3000L);
			dataReadCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
			if(!ret){	//没有应答,使用旧协议
				BluetoothLog.e("download",Util.getMethodLine()+"old protocal");
				downloadOldProtocol(mManager, path, dlCB);
				releaseReceiveThread();	//释放接收线程
				return;
			}
			// A reply needs at least two bytes because the check below reads receiveBuffer[0] and
			// receiveBuffer[1].
			if(receiveLength < 2){
				BluetoothLog.e("download",Util.getMethodLine()+"downloadRcvLen<2");
				releaseReceiveThread();	//释放接收线程
				new ErrorNotifierMinus1_2(this).start();
				return;
			}
			byte tmprcv1 = receiveBuffer[0];
			byte tmprcv2 = receiveBuffer[1];
			// The first two reply bytes are compared with 0x80 and 0x01, and this failure is
			// reported as a handshake error.
			if((tmprcv1 != (byte)0x80)&&(tmprcv2 != (byte)0x01)){
				BluetoothLog.e("download",Util.getMethodLine()+"(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
				releaseReceiveThread();	//释放接收线程
				new ErrorNotifierMinus3_4(this).start();
				return;
			}
			// Handshake accepted: the whole file goes out as one UNS image under the new protocol.
			downloadFile(mManager, path, dlCB);
		}else{	//onSendOk未被调用
			BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called,failed...");
			releaseReceiveThread();	//释放接收线程
			new ConditionalErrorNotifier(this).start();
			return;
		}
		releaseReceiveThread();	//释放接收线程
		return;
	}
	
	/**
	 * 按硬件配置过滤UNS文件后下载
	 * @param mManager 通信管理实例
	 * @param filePath 文件存放的路径
	 * @param dlCB 下载结果的回调
	 * @param hardConfig 硬件配置信息
	 */
	public void downLoad(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB, String hardConfig){
		// Same checks and setup as the three-argument downLoad, but it reads the file itself and
		// keeps only the UNS sub-files whose name matches hardConfig before sending.
		BluetoothLog.w("download",Util.getMethodLine()+"downLoad(mManager, path, dlCB, hardcfg) begin");
		BluetoothLog.w("download",Util.getMethodLine()+"filePath="+filePath+",hardcfg="+hardConfig);
		callback = dlCB;
		if(mManager.isConnected() == false){	//设备未打开
		    BluetoothLog.e("download",Util.getMethodLine()+"device is not open");
		    new ErrorNotifierMinus6_2(this).start();
			return;
	    }
		int communicationMode = mManager.getCommunicationMode();	//通信方式
		if(communicationMode != 1){	//通信方式不是全双工
			BluetoothLog.e("download",Util.getMethodLine()+"Communication Mode is not MODE_DUPLEX");
			new ErrorNotifierMinus17(this).start();
			return;
		}
		//音频口通信时加长发送超时
		if(mManager.getDeviceCommunicationChannel() == CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK){
			sendTimeout = 25000;
			BluetoothLog.w("download",Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}else{
			sendTimeout = 3000;
			BluetoothLog.w("download",Util.getMethodLine()+"sendTimeout="+sendTimeout);
		}	
		sendErrorCode = 0;	//错误码改为无错误
		dataReadCondition = new ConditionVariable();
		sendOkCondition = new ConditionVariable();
		BluetoothLog.e("download",Util.getMethodLine()+"creat receiveDataThread");
		receiveThread = new MessageLoopThread(this, (byte) 0);
		receiveThread.start();
		// Filtering and sending happen only on this branch; with abroadVersion true the method
		// logs, releases the receive thread and returns without starting a notifier.
		if(!abroadVersion){
			BluetoothLog.w("download",Util.getMethodLine()+"bAbroadVersion=false,old protocal");
			BluetoothLog.w("download",Util.getMethodLine()+"filePath="+filePath);
			newLandMode = 0;
			callback = dlCB;
			if(filePath.endsWith("NLP") || filePath.endsWith("nlp")){
				BluetoothLog.w("download", Util.getMethodLine()+"newLand download--0");
				newLandMode = 1;
			}
			// readFileBytes reports failure as a one-byte array, so length 1 is checked before any
			// other use of the data.
			byte[] rawFileData = readFileBytes(filePath);
			int fileLen = rawFileData.length;
			// A real one-byte file is also read as an error code; its byte selects the path or
			// read notifier, and any other value starts none.
			if(fileLen == 1){	//读取文件出错
				BluetoothLog.w("download",Util.getMethodLine()+"downLoad FileNotFoundException");
				switch (rawFileData[0]) {
				case 1://文件路径错误
					new ErrorNotifierMinus4(this).start();
					break;
				case 2://读文件错误
					new ErrorNotifierMinus5(this).start();
					break;
				default:
					break;
				}
			}else if(fileLen < 16){
				BluetoothLog.e("download",Util.getMethodLine()+"fileLen<16, no surport this file");
				new ErrorNotifierMinus1(this).start();
			}else{
				// The filter also returns the one-byte array {1} for a bad config or table, and
				// for no match, all reported as no matching file.
				byte[] filteredData = filterFilesByConfig(rawFileData, hardConfig);
				if(filteredData.length == 1 && filteredData[0] == 1){
					BluetoothLog.e("download",Util.getMethodLine()+"NOT_FIND_MATCH_FILE");
					new ErrorNotifierMinus18(this).start();
				}else{
					downloadFileData(mManager, filteredData);
				}
			}
			releaseReceiveThread();	//释放接收线程
			return;
		}
		BluetoothLog.w("download",Util.getMethodLine()+"no support");
		releaseReceiveThread();	//释放接收线程
	}
	
	private void downloadFile(CommunicationManagerBase mManager, String path, DownloadCallback dlCB){
		// Expects the 0x80 handshake to be done and the receive thread running; on success it ends
		// by closing the manager's resources, so no later exchange can follow on it.
		callback = dlCB;	//保存下载结果回调
		receiveLength = 0;
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		BluetoothLog.w("download",Util.getMethodLine()+"filePath="+path);
		FileInputStream is;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("download",Util.getMethodLine()+"downLoad FileNotFoundException--1");
			sendBuffer.clear();
			receiveLength = 0;
			new ErrorNotifierMinus4_3(this).start();
			return;
		}
		int fileLen;	//存放原始文件长度
		try {
			// available() serves as the file size, and the single read below must return exactly
			// that many bytes or the download is reported as a file error.
			fileLen = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("download",Util.getMethodLine()+"downLoad IOException--1");
			sendBuffer.clear();
			receiveLength = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new ErrorNotifierMinus5_3(this).start();
			return;
		}
		byte[] rawFileData = new byte[fileLen];	//存放文件数据
		int readLen;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download",Util.getMethodLine()+"is.read failed--IOException--");
			sendBuffer.clear();
			receiveLength = 0;
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			new ErrorNotifierMinus5_4(this).start();
			return;
		}
		if(readLen != fileLen){
			BluetoothLog.e("download",Util.getMethodLine()+"file size!=readLen,size="+fileLen+",readLen="+readLen);
			sendBuffer.clear();
			receiveLength = 0;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new ErrorNotifierMinus5_5(this).start();
			return;
		}
		// Files shorter than 16 bytes are rejected before the 16-byte header copy below could read
		// past the end.
		if(readLen < 16){
			BluetoothLog.e("download",Util.getMethodLine()+"fileLen<16, no surport this file");
			sendBuffer.clear();
			receiveLength = 0;
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			new ErrorNotifierMinus1_2(this).start();
			return;
		}
		// The stream is closed before any device exchange, so no failure path after this point
		// leaves it open.
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download",Util.getMethodLine()+"is.close() failed--IOException--11--");
			sendBuffer.clear();
			receiveLength = 0;
			new ErrorNotifierMinus5_6(this).start();
			return;
		}
		byte[] data = new byte[16];	//用于存放获取的文件类型方便获取字符串
		for(int i = 0; i < 16; i++){
			data[i] = rawFileData[i];
		}
		try {
			// Decodes the first 16 bytes and only needs "LANDI-UNS" to appear somewhere in them;
			// an encoding exception is just logged and the download continues.
			String fileTypeString = new String(data,new String("UTF-8"));	//文件类型的字符串
			BluetoothLog.w("download",Util.getMethodLine()+"fileTypeString="+fileTypeString);
			if(!fileTypeString.contains("LANDI-UNS")){
				BluetoothLog.e("download",Util.getMethodLine()+"no surport type");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus1(this).start();
				return;
			}
			BluetoothLog.w("download",Util.getMethodLine()+"file is UNS file");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			BluetoothLog.e("download",Util.getMethodLine()+"UnsupportedEncodingException");
		}
		// Optional step: sends 0x30 'C' and needs the reply 0x30 0x05 within 10 s. Each failure
		// clears clearBufferMode and starts one of the Minus16 notifiers.
		if(clearBufferMode){	//下载前清空设备的缓冲区
			BluetoothLog.d("download",Util.getMethodLine()+"clear device buffer");
			sendBuffer.clear();
			sendBuffer.add((byte)0x30);
			sendBuffer.add((byte)'C');
			receiveLength = 0;
			for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
				receiveBuffer[i] = 0;
			}
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
			boolean ret = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
			if(!ret || sendErrorCode != 0){
				BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receiveLength = 0;
				clearBufferMode = false;
				new ErrorNotifierMinus16_2(this).start();
				return;
			}
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
			ret = dataReadCondition.block(10000L);
			dataReadCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
			if(!ret){
				BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
				receiveLength = 0;
				clearBufferMode = false;
				new ErrorNotifierMinus16_3(this).start();
				return;
			}
			if(receiveBuffer[0] != 0x30 || receiveBuffer[1] != 0x05){
				BluetoothLog.e("download",Util.getMethodLine()+"clear device buf failed");
				sendBuffer.clear();
				receiveLength = 0;
				clearBufferMode = false;
				new ErrorNotifierMinus16(this).start();
				return;
			}
			BluetoothLog.w("download",Util.getMethodLine()+"clear device buf successful");
		}
		CRC16 rawCrc = new CRC16();
		// CRC16 over the whole file, split so the low byte is the short's low 8 bits and the high
		// byte is the next 8.
		short wCrcValue = rawCrc.getCrc(rawFileData);	//计算CRC16
		byte crcLow = (byte)wCrcValue;	//crc低字节
		byte crcHigh = (byte)(wCrcValue>>8);	//crc高字节
		BluetoothLog.w("download",Util.getMethodLine()+"cac_uns_CRC16_hi="+(crcHigh&0xff)+",cac_uns_CRC16_low="+(crcLow&0xff)+",cac_uns_CRC16="+(wCrcValue&0xffff));
		// Ceiling division into 4096-byte frames; for example, 10000 bytes give (10000 + 4095) /
		// 4096 = 3 frames.
		int totalFrame = (fileLen+4096-1)/4096;
		//0x70 + CRC + 4字节文件长度
		byte[] header = new byte[20];
		header[0] = 0x70;
		header[1] = crcHigh;
		header[2] = crcLow;
		header[3] = (byte)(fileLen>>>24);
		header[4] = (byte)(fileLen>>16);
		header[5] = (byte)(fileLen>>8);
		header[6] = (byte)fileLen;
		BluetoothLog.w("download",Util.getMethodLine()+"size="+fileLen+",data[3]="+(header[3]&0xff)+",data[4]="+(header[4]&0xff)+",data[5]="+(header[5]&0xff)+",data[6]="+(header[6]&0xff));
		sendBuffer.clear();
		for(int i = 0; i < 7; i++){
			sendBuffer.add(header[i]);
		}
		receiveLength = 0;
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		mManager.exchangeData(sendBuffer, 3000L, this);
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
		boolean ret0 = sendOkCondition.block(3000L);
		sendOkCondition.close();
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
		if((ret0 == true)&&(sendErrorCode == 0)){
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
			// The device must answer the header within 10 s; the reply starts with 0x70, then the
			// device's stored CRC and a frame number.
			ret0 = dataReadCondition.block(10000L);
			dataReadCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
			if(!ret0){
				BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus3_3(this).start();
				return;
			}
			byte tmprcv = receiveBuffer[0];	//获取数据
			if(tmprcv != 0x70){
				BluetoothLog.w("download",Util.getMethodLine()+"hand shake failed,tmprcv!=0x70");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus3_5(this).start();
				return;
			}
			byte tmprcv1 = receiveBuffer[1];	//设备返回的CRC高字节
			byte tmprcv2 = receiveBuffer[2];	//设备返回的CRC低字节
			// Bytes 3 and 4 hold a big-endian frame number; 0xFFFF is mapped to 0, so sending then
			// starts from the first frame.
			int tmprcv3 = ((receiveBuffer[3]<<8)&0xff00)+(receiveBuffer[4]&0xff);	//设备已收到的帧号
			if(tmprcv3 == 0xFFFF){
				tmprcv3 = 0;
			}
			BluetoothLog.w("download",Util.getMethodLine()+" rcv_CRC16_hi = "+tmprcv1+",rcv_CRC16_low="+tmprcv2+",rcvFrameno="+tmprcv3);
			boolean zeroFlag;	//true:CRC不一致,从头发送所有帧
			// Equal CRCs mean the device already holds part of this same file, so frames below
			// tmprcv3 are skipped. Different CRCs set zeroFlag, and every frame is sent from frame
			// 0.
			if(crcHigh == tmprcv1 && crcLow == tmprcv2){
				BluetoothLog.w("download",Util.getMethodLine()+" receive crc==send crc");
				zeroFlag = false;
			}else{
				BluetoothLog.w("download",Util.getMethodLine()+" receive crc!=send crc");
				zeroFlag = true;
			}
			sendBuffer.clear();
			// Second handshake: 0x06 'B' must come back as the same two bytes within 10 s before
			// any data is sent.
			sendBuffer.add((byte)0x06);
			sendBuffer.add((byte)'B');
			receiveLength = 0;
			for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
				receiveBuffer[i] = 0;
			}
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
			ret0 = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
			if((ret0 == true)&&(sendErrorCode == 0)){
				BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
				ret0 = dataReadCondition.block(10000L);
				dataReadCondition.close();
				BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
				if(!ret0){
					BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
					sendBuffer.clear();
					receiveLength = 0;
					new ErrorNotifierMinus3_6(this).start();
					return;
				}
				if(receiveBuffer[0] == 0x06 && receiveBuffer[1] == 'B'){
					try {
						// Short pause between the handshake reply and the first data packet.
						Thread.sleep(100);	//增加延时
					} catch (InterruptedException e) {
						e.printStackTrace();
						BluetoothLog.w("download",Util.getMethodLine()+"downLoad IOException");
						sendBuffer.clear();
						receiveLength = 0;
						new ErrorNotifierMinus100_3(this).start();
						return;
					}
					byte[] sendData = new byte[2048];	//每次最多发送2048字节
					byte[] downloadData = new byte[2052];	//前4个字节:[0][1]帧号,[2]结束标志,[3]保留
					int sendLen = 0;	//发送出去的数据长度
					int dataLeftLen = fileLen;	//需要发送的剩余数据
					int i;
					// Each frame is split into two packets of up to 2048 bytes. The data is copied
					// and sendLen advanced even for skipped frames, so the file offset always
					// stays at i*4096 plus the packet offset.
					for(i = 0; i < totalFrame; i++){	//每帧4096字节,分两包发送
						BluetoothLog.w("download",Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+tmprcv3+",i="+i);
						for(int h = 0; h < 4096; h = h + 2048){
							// A cancel is handled only here, between packets; it reports Minus14
							// or Minus15 based on the device's answer and ends the download
							// without the end frame.
							if(suspendRequested){	//请求了终止下载
								int ret1 = suspendDownload(mManager);
								if(ret1 == 0){
									BluetoothLog.w("download",Util.getMethodLine()+" downLoadSuspend ok");
									new ErrorNotifierMinus14(this).start();
								}else{
									BluetoothLog.e("download",Util.getMethodLine()+"downLoadSuspend failed");
									new ErrorNotifierMinus15(this).start();
								}
								sendBuffer.clear();
								receiveLength = 0;
								suspendRequested = false;
								return;
							}
							int packetLen;	//本包要发送的长度
							// The last packet takes whatever is left; for example, 10000 bytes
							// leave 10000 - 8192 = 1808 for the first packet of frame 2.
							if(dataLeftLen > 2048){
								packetLen = 2048;
							}else{
								packetLen = dataLeftLen;
							}
							BluetoothLog.w("download",Util.getMethodLine()+"h=0"+",sendLen="+sendLen+",sendLeft="+dataLeftLen);
							int k;
							for(k = 0; k < packetLen; k++){
								sendData[k] = rawFileData[k+sendLen];
							}
							int sendDataLen = k;
							sendLen = sendLen + sendDataLen;
							dataLeftLen = fileLen - sendLen;
							if(zeroFlag || i >= tmprcv3){	//设备未收到的帧才发送
								// Each packet gets a 4-byte prefix: frame number big-endian in
								// bytes 0 and 1, a flag in byte 2 and 0 in byte 3.
								downloadData[0] = (byte)(i/256);	//[0]:帧号的高字节
								downloadData[1] = (byte)(i%256);	//[1]:帧号的低字节
								// Only a full first half gets 0x00; a second half, or a short
								// first half such as the 1808-byte packet of a 10000-byte file,
								// gets 0x80.
								if(h != 2048 && sendDataLen >= 2048){
									downloadData[2] = (byte)0x00;	//[2]:0x00代表非结束帧
								}else{
									downloadData[2] = (byte)0x80;	//[2]:0x80代表结束帧
								}
								downloadData[3] = (byte)0x00;	//[3]保留
								BluetoothLog.w("download",Util.getMethodLine()+"sendData[2]="+downloadData[2]+",sendData[3]="+downloadData[3]+",realsize="+sendDataLen);
								System.arraycopy(sendData, 0, downloadData, 4, sendDataLen);
								sendBuffer.clear();
								for(int j = 0; j < (sendDataLen+4); j++){
									sendBuffer.add(downloadData[j]);
								}
								// Only completion of the send is awaited for data packets; no
								// per-packet reply is read, and sendTimeout sets how long the wait
								// may last.
								mManager.exchangeData(sendBuffer, sendTimeout, this);
								BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
								boolean ret1 = sendOkCondition.block(sendTimeout);
								sendOkCondition.close();
								BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
								if(!ret1 || sendErrorCode != 0){
									BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
									sendBuffer.clear();
									receiveLength = 0;
									new ErrorNotifierMinus100_6(this).start();
									return;
								}
								BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");
								try {
									// 30 ms pause after each packet sent.
									Thread.sleep(30);
								} catch (InterruptedException e) {
									e.printStackTrace();
									BluetoothLog.w("download",Util.getMethodLine()+"downLoad IOException");
									sendBuffer.clear();
									receiveLength = 0;
									new ErrorNotifierMinus100_7(this).start();
									return;
								}
							}
						}
						// Progress is reported once per frame actually sent, with currentFrame
						// zero-based; frames skipped on resume report nothing.
						if(zeroFlag || i >= tmprcv3){	//通知下载进度
							currentFrame = i;
							totalFrames = totalFrame;
							new ProgressNotifier_2(this).start();
						}
					}
					if(i == totalFrame){	//发送结束帧
						sendBuffer.clear();
						for(int i0 = 0; i0 < endFrame.length; i0++){
							sendBuffer.add(endFrame[i0]);
						}
						receiveLength = 0;
						for(int i0 = 0; i0 < receiveBuffer.length; i0++){	//对接收数据清零
							receiveBuffer[i0] = 0;
						}
						// The final reply may take longer for larger files: 6000 ms plus 0.04 ms
						// per byte. For example, 100000 bytes give 6000 + 4000 = 10000 ms, and the
						// wait adds 5 ms.
						long timeout = 6000L+(long)(0.04*fileLen);
						BluetoothLog.w("download",Util.getMethodLine()+"size="+fileLen+",timeout="+timeout);
						mManager.exchangeData(sendBuffer, 3000L, this);
						BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
						ret0 = sendOkCondition.block(3000L);
						sendOkCondition.close();
						BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
						if((ret0 == true)&&(sendErrorCode == 0)){
							BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");
							ret0 = dataReadCondition.block(timeout + 5);
							dataReadCondition.close();
							BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition close");
							if(!ret0){
								BluetoothLog.e("download",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
								sendBuffer.clear();
								receiveLength = 0;
								new ErrorNotifierMinus3_8(this).start();
								return;
							}
							// Success requires the reply 0x60 0x05; CompleteNotifier is then
							// started and the manager's resources are closed.
							if(receiveBuffer[0] == 0x60 && receiveBuffer[1] == 0x05){
								BluetoothLog.w("download",Util.getMethodLine()+"Download successful");
								sendBuffer.clear();
								receiveLength = 0;
								new CompleteNotifier(this).start();
								mManager.closeResource();
								return;
							}
							BluetoothLog.w("download",Util.getMethodLine()+"download failed,downloadRcvData[0]!=0x60||downloadRcvData[1]!=0x05");
							sendBuffer.clear();
							receiveLength = 0;
							new ErrorNotifierMinus3_9(this).start();
							return;
						}
						BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
						sendBuffer.clear();
						receiveLength = 0;
						new ErrorNotifierMinus100_8(this).start();
						return;
					}
					//下载没有完成
					BluetoothLog.w("download",Util.getMethodLine()+"Download failed--"+i+" files downloaded");
					sendBuffer.clear();
					receiveLength = 0;
					new ErrorNotifierMinus100_2(this).start();
					return;
				}
				BluetoothLog.w("download",Util.getMethodLine()+"hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus3_11(this).start();
				return;
			}
			BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
			sendBuffer.clear();
			receiveLength = 0;
			new ErrorNotifierMinus3_12(this).start();
			return;
		}
		//onSendOk未被调用
		BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called,failed");
		sendBuffer.clear();
		receiveLength = 0;
		new ErrorNotifierMinus16(this).start();
	}
	
	/**
	 * Reads the whole file into memory and passes it to downloadFileData; the clear-buffer flag
	 * and cancel requests are not used on this path.
	 */
	private void downloadOldProtocol(CommunicationManagerBase mManager, String filePath, DownloadCallback dlCB){
		BluetoothLog.w("download",Util.getMethodLine()+"filePath="+filePath);
		newLandMode = 0;
		callback = dlCB;
		if(filePath.endsWith("NLP") || filePath.endsWith("nlp")){
			BluetoothLog.w("download", Util.getMethodLine()+"newLand download--0");
			newLandMode = 1;
		}
		// The same one-byte error convention as in the four-argument downLoad: 1 means the path
		// failed to open and 2 means a read failure.
		byte[] rawFileData = readFileBytes(filePath);
		int fileLen = rawFileData.length;
		if(fileLen == 1){	//读取文件出错
			BluetoothLog.w("download",Util.getMethodLine()+"downLoad FileNotFoundException");
			switch (rawFileData[0]) {
			case 1://文件路径错误
				new ErrorNotifierMinus4_2(this).start();
				return;
			case 2://读文件错误
				new ErrorNotifierMinus5_2(this).start();
				break;
			default:
				break;
			}
			return;
		}
		if(fileLen < 16){
			BluetoothLog.e("download",Util.getMethodLine()+"fileLen<16, no surport this file");
			new ErrorNotifierMinus1_3(this).start();
			return;
		}
		// downloadFileData only reads the first 16 bytes after this length check, which is why the
		// check comes first.
		downloadFileData(mManager, rawFileData);
	}
	
	/**
	 * Finds the file type, then sends either each sub-file of a UNS image or the single file
	 * through sendFileBlock. The end frame goes out only when every file succeeded.
	 */
	private void downloadFileData(CommunicationManagerBase mManager, byte[] rawFileData){
		int fileType = -1;
		int fileLen = rawFileData.length;
		receiveLength = 0;	//清零
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		byte[] data = new byte[16];	//用于存放获取的文件类型方便获取字符串
		// The type is decided by substring tests in a fixed order, and the first match wins; for
		// example, a header that contains both "USER" and "PAR" counts as USER.
		if(newLandMode==0){
			for(int i = 0; i < 16; i++){
				data[i] = rawFileData[i];
			}
			try {
				String fileTypeString = new String(data,new String("UTF-8"));	//文件类型的字符串
				BluetoothLog.w("download",Util.getMethodLine()+"fileTypeString="+fileTypeString);
				if(fileTypeString.contains("CTRL")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is CTRL file");
					fileType = CTRL;
				}else if(fileTypeString.contains("USER")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is USER file");
					fileType = USER;
				}else if(fileTypeString.contains("PAR")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is PARA file");
					fileType = PARA;
				}else if(fileTypeString.contains("LANDI-UNS")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is UNS file");
					fileType = UNS;
				}else if(fileTypeString.contains("FONT")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is FONT file");
					fileType = FONT;
				}else if(fileTypeString.contains("USCFG")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is USCFG file");
					fileType = USCFG;
				}else if(fileTypeString.contains("DBCFG")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is DBCFG file");
					fileType = DBCFG;
				}else if(fileTypeString.contains("PMPT")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is PROMPT file");
					fileType = PROMPT;
				}else if(fileTypeString.contains("BTFW")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is BTFW file");
					fileType = BTFW;
				}else if(fileTypeString.contains("GM")){
					BluetoothLog.w("download",Util.getMethodLine()+"file is GM file");
					fileType = GM;
				}else{
					BluetoothLog.e("download",Util.getMethodLine()+"no surport type");
					sendBuffer.clear();
					receiveLength = 0;
					new ErrorNotifierMinus1_4(this).start();
					return;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				BluetoothLog.e("download",Util.getMethodLine()+"download:UnsupportedEncodingException");
			}
		}else if(newLandMode == 1){
			// NLP files skip the header test and are sent whole with the NEWLAND type.
			fileType = NEWLAND;
		}
		int i = 0;	//已下载成功的文件个数
		int fileNum;	//要下载的文件个数
		if(fileType == UNS){	//是UNS文件
			unsFileMode = true;
			// Checks the sub-file table before any table entry is read, so the offsets and lengths
			// used below stay inside rawFileData.
			if(!subFilesInRange(rawFileData)){
				BluetoothLog.e("download",Util.getMethodLine()+"uns sub file table out of range");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus13(this).start();
				return;
			}
			// The UNS header stores its CRC low byte at 16 and high byte at 17, and the sub-file
			// count little-endian at 18 and 19.
			byte crcLow = rawFileData[16];	//UNS文件头中的CRC低字节
			byte crcHigh = rawFileData[17];	//UNS文件头中的CRC高字节
			fileNum = ((rawFileData[19]<<8)&0xff00)+(rawFileData[18]&0xff);
			BluetoothLog.w("download",Util.getMethodLine()+"rawFileData[16]="+rawFileData[16]+",rawFileData[17]="+rawFileData[17]+",rawFileData[18]="+rawFileData[18]+",rawFileData[19]="+rawFileData[19]);
			BluetoothLog.w("download",Util.getMethodLine()+"((int)rawFileData[18])&0xff="+(rawFileData[18]&0xff));
			BluetoothLog.w("download",Util.getMethodLine()+"fileNum="+fileNum);
			BluetoothLog.w("download",Util.getMethodLine()+"uns_CRC16_hi="+crcHigh+",uns_CRC16_low="+crcLow);
			// The stored CRC covers everything from byte 18 to the end, the count and table
			// included; a mismatch aborts with the UNS CRC error before anything is sent.
			byte[] rcheck = new byte[fileLen-18];	//用于计算crc的数据
	        for(int k = 18; k < fileLen; k++){
	        	rcheck[k-18] = rawFileData[k];
	        }
	        CRC16 cac_crc = new CRC16();
	        short cac_file_CRC16 = cac_crc.getCrc(rcheck);
	        byte cacLow = (byte)cac_file_CRC16;
	        byte cacHigh = (byte)(cac_file_CRC16>>8);
	        BluetoothLog.w("download",Util.getMethodLine()+"cac_uns_CRC16_hi="+(cacHigh&0xff)+",cac_uns_CRC16_low="+(cacLow&0xff)+",cac_uns_CRC16="+(cac_file_CRC16&0xffff));
	        if(cacLow != crcLow || cacHigh != crcHigh){
	        	BluetoothLog.e("download",Util.getMethodLine()+"uns CRC wrong");
	        	sendBuffer.clear();
	        	receiveLength = 0;
				new ErrorNotifierMinus13(this).start();
				return;
	        }
		    allFileTotalFrames = 0;
		    sentFrameCount = 0;
		    //先统计所有子文件的总帧数
		    for(int k = 0; k < fileNum; k++){
		    	// Table entries start at 128 and are 32 bytes each; bytes 0 to 3 are the offset
		    	// and bytes 4 to 7 the length, both little-endian. For example, 00 10 00 00 gives
		    	// offset 4096.
		    	int fileOffSet = ((rawFileData[131+(k<<5)]<<24)&0xff000000)+((rawFileData[130+(k<<5)]<<16)&0x00ff0000)
		    			+((rawFileData[129+(k<<5)]<<8)&0x0000ff00)+(rawFileData[128+(k<<5)]&0x000000ff);
		    	int subFileLen = ((rawFileData[135+(k<<5)]<<24)&0xff000000)+((rawFileData[134+(k<<5)]<<16)&0x00ff0000)
		    			+((rawFileData[133+(k<<5)]<<8)&0x0000ff00)+(rawFileData[132+(k<<5)]&0x000000ff);
		    	BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",fileOffSet="+fileOffSet+",fileLen="+subFileLen);
		        for(int m = 0; m < 16; m++){
		        	data[m] = rawFileData[m+fileOffSet];
		        }
		        try {
	            	String fileTypeString = new String(data,new String("UTF-8"));
	            	BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",fileTypeString="+fileTypeString);
					if(fileTypeString.contains("CTRL")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is CTRL file");
					}else if(fileTypeString.contains("USER")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is USER file");
					}else if(fileTypeString.contains("PAR")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is PARA file");
						// PARA sub-files are counted as at most 8192 bytes, matching the cap
						// applied when they are sent.
						if(subFileLen > 8192){
	                 		BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",PARA file--fileLen="+subFileLen+",set it to 8192");
	                 		subFileLen = 8192;
	                 	}else{
	                 		BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",PARA file--fileLen="+subFileLen);
	                 	}
					}else if(fileTypeString.contains("FONT")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is FONT file");
					}else if(fileTypeString.contains("USCFG")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is USCFG file");
					}else if(fileTypeString.contains("DBCFG")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is DBCFG file");
					}else if(fileTypeString.contains("PMPT")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is PROMPT file");
					}else if(fileTypeString.contains("BTFW")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is BTFW file");
					}else if(fileTypeString.contains("GM")){
						BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",file is GM file");
					}else{
						BluetoothLog.e("download",Util.getMethodLine()+"k="+k+",no surport type--0");
						sendBuffer.clear();
						receiveLength = 0;
						new ErrorNotifierMinus2_2(this).start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download",Util.getMethodLine()+"i=0"+",UnsupportedEncodingException--11");
				}
		        int singleFileTotalFrame = (subFileLen+4096-1)/4096;
		        allFileTotalFrames = allFileTotalFrames + singleFileTotalFrame;
		        BluetoothLog.w("download",Util.getMethodLine()+"k="+k+",fileLen="+subFileLen+",singleFileTotalFrame="+singleFileTotalFrame);
		    }
            BluetoothLog.w("download",Util.getMethodLine()+"AllFileTotalFrame="+allFileTotalFrames);
			sendBuffer.clear();
			// Announces the image with 0x70 and the UNS header CRC; only the send is awaited here,
			// no reply is read.
			sendBuffer.add((byte)0x70);
	        sendBuffer.add(crcHigh);	//crc高字节
	        sendBuffer.add(crcLow);	//crc低字节
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
            boolean ret = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
			if(!ret || sendErrorCode != 0){
				BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus3_13(this).start();
				return;
			}
           	BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");
           	//逐个下载子文件
    		for(i = 0; i < fileNum; i++){
    		   	int fileOffSet = ((rawFileData[131+(i<<5)]<<24)&0xff000000)+((rawFileData[130+(i<<5)]<<16)&0x00ff0000)
    		   			+((rawFileData[129+(i<<5)]<<8)&0x0000ff00)+(rawFileData[128+(i<<5)]&0x000000ff);
    		   	int subFileLen = ((rawFileData[135+(i<<5)]<<24)&0xff000000)+((rawFileData[134+(i<<5)]<<16)&0x00ff0000)
    		   			+((rawFileData[133+(i<<5)]<<8)&0x0000ff00)+(rawFileData[132+(i<<5)]&0x000000ff);
    		   	BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",fileOffSet="+fileOffSet+",fileLen="+subFileLen);
    		   	// Each sub-file is copied into its own buffer, and sendFileBlock computes its CRC
    		   	// over exactly these bytes.
    		   	byte[] readBuffer = new byte[subFileLen];
    		   	for(int m = fileOffSet; m < (fileOffSet+subFileLen); m++){
    		   		readBuffer[m-fileOffSet] = rawFileData[m];
    		   	}
    		    for(int m = 0; m < 16; m++){
    		      	data[m] = readBuffer[m];
    		    }
    		    int singleFileType = -1;
	            try {
	            	String fileTypeString = new String(data,new String("UTF-8"));
	            	BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",fileTypeString="+fileTypeString);
					if(fileTypeString.contains("CTRL")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is CTRL file");
						singleFileType = CTRL;
					}else if(fileTypeString.contains("USER")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is USER file");
						singleFileType = USER;
					}else if(fileTypeString.contains("PAR")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is PARA file");
						singleFileType = PARA;
	                 	if(subFileLen > 8192){
	                 		BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",PARA file--fileLen="+subFileLen+",set it to 8192");
	                 		subFileLen = 8192;
	                 	}else{
	                 		BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",PARA file--fileLen="+subFileLen);
	                 	}
					}else if(fileTypeString.contains("FONT")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is FONT file");
						singleFileType = FONT;
					}else if(fileTypeString.contains("USCFG")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is USCFG file");
						singleFileType = USCFG;
					}else if(fileTypeString.contains("DBCFG")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is DBCFG file");
						singleFileType = DBCFG;
					}else if(fileTypeString.contains("PMPT")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is PROMPT file");
						singleFileType = PROMPT;
					}else if(fileTypeString.contains("BTFW")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is BTFW file");
						singleFileType = BTFW;
					}else if(fileTypeString.contains("GM")){
						BluetoothLog.w("download",Util.getMethodLine()+"i="+i+",file is GM file");
						singleFileType = GM;
					}else{
						BluetoothLog.e("download",Util.getMethodLine()+"i="+i+",no surport type--0");
						sendBuffer.clear();
						receiveLength = 0;
						new ErrorNotifierMinus2(this).start();
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					BluetoothLog.e("download",Util.getMethodLine()+"i="+i+",UnsupportedEncodingException--11");
				}
	            // Only the first 8192 bytes of a longer PARA sub-file are sent, and the CRC in
	            // sendFileBlock is computed over that shortened copy.
	            if(singleFileType == PARA){	//PARA文件最多下载8192字节
	            	byte[] rawSendData = new byte[subFileLen];
	            	for(int m = 0; m < subFileLen; m++){
	            		rawSendData[m] = readBuffer[m];
	            	}
	                if(sendFileBlock(mManager, rawSendData, singleFileType, subFileLen) != 0){
	                   break;
	                }
	            }else{
	                if(sendFileBlock(mManager, readBuffer, singleFileType, subFileLen) != 0){
	                   break;
	                }
	            }
	            // Adds this sub-file's frames after it succeeds, so the next sub-file's progress
	            // carries the frames already sent.
	            sentFrameCount = sentFrameCount + (subFileLen+4096-1)/4096;
            }
		}else{
			BluetoothLog.w("download",Util.getMethodLine()+"not uns file");
	    	// A single file is announced with 0x70 and the CRC of its full contents, computed
	    	// before any PARA cap.
	    	CRC16 rawCrc = new CRC16();
	    	short wCrcValue = rawCrc.getCrc(rawFileData);	//计算CRC16
	        byte crcLow = (byte)wCrcValue;	//crc低字节
	        byte crcHigh = (byte)(wCrcValue>>8);	//crc高字节
	        BluetoothLog.w("download",Util.getMethodLine()+"0x70+crc-- data_CRC16 = "+(wCrcValue&0xffff)+",data_CRC16_hi="+(crcHigh&0xff)+",data_CRC16_low="+(crcLow&0xff));
			sendBuffer.clear();	      
			sendBuffer.add((byte)0x70);
	        sendBuffer.add(crcHigh);	//crc高字节
	        sendBuffer.add(crcLow);	//crc低字节
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
            boolean ret = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
			if(!ret || sendErrorCode != 0){
				BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed-");
				sendBuffer.clear();
				receiveLength = 0;
				new ErrorNotifierMinus3_14(this).start();
				return;
			}
   			BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");          	
	        // A single file counts as one, so success below needs i to reach 1.
	        fileNum = 1;
	   	    sentFrameCount = 0;
	   	    unsFileMode = false;
            if(fileType == PARA){	//PARA文件最多下载8192字节
               	// PARA data is capped at 8192 bytes; for example, a 10000-byte PARA file sends
               	// 8192 bytes in 2 frames.
               	if(fileLen > 8192){
               		BluetoothLog.w("download",Util.getMethodLine()+"PARA file--size="+fileLen+",set it to 8192");
               		fileLen = 8192;
               	}else{
               		BluetoothLog.w("download",Util.getMethodLine()+"PARA file--fileLen="+fileLen);
               	}
                allFileTotalFrames = (fileLen+4096-1)/4096;
                BluetoothLog.w("download",Util.getMethodLine()+"AllFileTotalFrame="+allFileTotalFrames);
                byte[] rawSendData = new byte[fileLen];
                for(int m = 0; m < fileLen; m++){
                  	rawSendData[m] = rawFileData[m];
                }
                if(sendFileBlock(mManager, rawSendData, fileType, fileLen) == 0){
                   	i++;
                }	
            }else{
                allFileTotalFrames = (fileLen+4096-1)/4096;
                BluetoothLog.w("download",Util.getMethodLine()+"AllFileTotalFrame="+allFileTotalFrames);
                if(sendFileBlock(mManager, rawFileData, fileType, fileLen) == 0){
                    i++;
                }
            }
		}
		BluetoothLog.w("download",Util.getMethodLine()+"fileNum="+fileNum+",i="+i);
        // Only if every file succeeded is the end frame sent; completion needs just the send to
        // finish, with no reply awaited, unlike downloadFile.
        if(i == fileNum){
        	//下面是下载完毕后的交互
			sendBuffer.clear();
			for(int m = 0; m < endFrame.length; m++){
		        sendBuffer.add(endFrame[m]);
			}
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
            boolean ret = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
            if((ret == true)&&(sendErrorCode == 0)){
            	BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");          	
            	BluetoothLog.w("download",Util.getMethodLine()+"Download successful");
                sendBuffer.clear();
                receiveLength = 0;
                new CompleteNotifier_2(this).start();
                mManager.closeResource();
                return;
            }
   			BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
	    	sendBuffer.clear();
	    	receiveLength = 0;
       		new ErrorNotifierMinus3_15(this).start();
	    	return;
        }
        //下载没有完成
		BluetoothLog.w("download",Util.getMethodLine()+"Download failed--"+i+" files downloaded");
		sendBuffer.clear();
        receiveLength = 0;
	}
	
	/**
	 * Sends one file: a 0x50 type command, then 0x06 with CRC and length, then the data frames.
	 * Returns 0 when every frame is done and -1 on failure.
	 */
	private int sendFileBlock(CommunicationManagerBase mManager, byte[] fileData, int fileType, int fileLen){
		BluetoothLog.w("download",Util.getMethodLine()+"begin,type="+fileType);
		receiveLength = 0;	//清零
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		// The second byte names the file type; an unmapped type fails before anything is sent.
		sendBuffer.clear();
		sendBuffer.add((byte)0x50);	//0x50 + 文件类型
		if(fileType == CTRL){
	       sendBuffer.add((byte)0x43);	
		}
		else if(fileType == USER){
	       sendBuffer.add((byte)0x55);	
		}
		else if(fileType == PARA){
	       sendBuffer.add((byte)0x50);	
		}
		else if(fileType == FONT){
	       sendBuffer.add((byte)0x44);	
		}
		else if(fileType == USCFG){
	       sendBuffer.add((byte)0x47);	
		}
		else if(fileType == DBCFG){
	       sendBuffer.add((byte)0x48);	
		}
		else if(fileType == PROMPT){
	       sendBuffer.add((byte)0x4F);	
		}
		else if(fileType == BTFW){
	       sendBuffer.add((byte)0x51);	
		}
		else if(fileType == GM){
		   sendBuffer.add((byte)0x49);	
		}
		else if(fileType == NEWLAND){
		   sendBuffer.add((byte)0x4E);	
		}
		else{
			BluetoothLog.e("download",Util.getMethodLine()+"no surport type");
			sendBuffer.clear();
			receiveLength = 0;
			new ErrorNotifierMinus1_5(this).start();
			return -1;
		}
		mManager.exchangeData(sendBuffer, 3000L, this);
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
        boolean ret = sendOkCondition.block(3000L);
		sendOkCondition.close();
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
        if((ret == true)&&(sendErrorCode == 0)){
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
			// The 0x50 command must be answered within 10 s; the reply carries the device's stored
			// CRC and a frame number at bytes 1 to 4.
			ret = dataReadCondition.block(10000L);
			dataReadCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
			if(!ret){	
				BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
	            receiveLength = 0;
	            new ErrorNotifierMinus3(this).start();
				return -1;
			}
			byte tmprcv = receiveBuffer[0];
			if(tmprcv != 0x50){
	            BluetoothLog.w("download",Util.getMethodLine()+"hand shake failed,tmprcv!=0x50");
	            sendBuffer.clear();
	            receiveLength = 0;
	            new ErrorNotifierMinus3_2(this).start();
				return -1;
			}
			byte tmprcv1 = receiveBuffer[1];	//设备返回的CRC高字节
			byte tmprcv2 = receiveBuffer[2];	//设备返回的CRC低字节
			int tmprcv3 = ((receiveBuffer[3]<<8)&0xff00)+(receiveBuffer[4]&0xff);	//设备已收到的帧号
			// 0xFFFF is mapped to frame 0, the same as in downloadFile.
			if(tmprcv3 == 0xFFFF){
				tmprcv3 = 0;
			}
			BluetoothLog.w("download",Util.getMethodLine()+" rcv_CRC16_hi = "+tmprcv1+",rcv_CRC16_low="+tmprcv2+",rcvFrameno="+tmprcv3);
		    sendBuffer.clear();
		    byte[] data1 = new byte[20];	//0x06 + CRC + 4字节文件长度
		    data1[0] = 0x06;
		    CRC16 dataCrc = new CRC16();
		    // The CRC is over fileData exactly as passed, so a capped PARA buffer gets the CRC of
		    // its shortened contents.
		    short data1Crc16 = dataCrc.getCrc(fileData);
		    byte crcLow = (byte)data1Crc16;
		    byte crcHigh = (byte)(data1Crc16>>8);
			BluetoothLog.w("download",Util.getMethodLine()+"data_CRC16 = "+(data1Crc16&0xffff)+",data_CRC16_hi="+(crcHigh&0xff)+",data_CRC16_low="+(crcLow&0xff));
			boolean zeroFlag;	//true:CRC不一致,从头发送所有帧
			// Matching CRCs keep the device's frame number and skip frames below it; a mismatch
			// sends every frame again.
			if(crcHigh == tmprcv1 && crcLow == tmprcv2){
				zeroFlag = false;
			}else{
				zeroFlag = true;
			}
			data1[1] = crcHigh;
			data1[2] = crcLow;
			int totalFrame = (fileLen+4096-1)/4096;
			BluetoothLog.w("download",Util.getMethodLine()+" size = "+fileLen+",totalframe="+totalFrame+",rcvFrameno="+tmprcv3);
		    // Length is sent big-endian in bytes 3 to 6, with the CRC high byte before the low
		    // byte.
		    data1[3] = (byte)(fileLen>>>24); 
		    data1[4] = (byte)(fileLen>>16);
		    data1[5] = (byte)(fileLen>>8);
		    data1[6] = (byte)fileLen;
		    for(int j = 0; j < 7; j++){
		    	sendBuffer.add(data1[j]);
		    }
			mManager.exchangeData(sendBuffer, 3000L, this);
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
            ret = sendOkCondition.block(3000L);
			sendOkCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
            if((ret == true)&&(sendErrorCode == 0)){
				BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
				ret = dataReadCondition.block(10000L);
				dataReadCondition.close();
				BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
				if(!ret){	
					BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
					sendBuffer.clear();
		            receiveLength = 0;
		            new ErrorNotifierMinus3_7(this).start();
					return -1;
				}
				byte tmprcv0 = receiveBuffer[0];
				// The device must echo 0x06 within 10 s before data is sent; this path has no 'B'
				// byte and no cancel check.
				if(tmprcv0 != 0x06){
		            BluetoothLog.w("download",Util.getMethodLine()+"hand shake failed,tmprcv!=0x06");
		            sendBuffer.clear();
		            receiveLength = 0;
		            new ErrorNotifierMinus3_10(this).start();
					return -1;
				}
				try {
					Thread.sleep(100);	//增加延时
				} catch (InterruptedException e) {
					e.printStackTrace();
					BluetoothLog.w("download",Util.getMethodLine()+"downLoad IOException");
					sendBuffer.clear();
					receiveLength = 0;
					new ErrorNotifierMinus100(this).start();
					return -1;
				}
			    byte[] sendData = new byte[2048];	//每次最多发送2048字节
			    byte[] sendData1 = new byte[2052];	//前4个字节:[0][1]帧号,[2]结束标志,[3]保留
				int sendLen = 0;	//发送的数据长度
				int dataLeftLen = fileLen;	//需要发送的剩余数据
				int i;
				// Same layout as downloadFile: 4096-byte frames in two packets of up to 2048, with
				// offsets advanced for skipped frames so the indexing stays aligned.
				for(i = 0; i < totalFrame; i++){	//每帧4096字节,分两包发送
					BluetoothLog.w("download",Util.getMethodLine()+"totalFrame="+totalFrame+",rcvFrameno="+tmprcv3+",i="+i);
					for(int h = 0; h < 4096; h = h + 2048){
						int packetLen;	//本包要发送的长度
						if(dataLeftLen > 2048){
							packetLen = 2048;
						}else{
							packetLen = dataLeftLen;
						}
						BluetoothLog.w("download",Util.getMethodLine()+" h=0"+",sendLen="+sendLen+",sendLeft="+dataLeftLen);
						int k;
						for(k = 0; k < packetLen; k++){
							sendData[k] = fileData[k+sendLen];
						}
						int sendDataLen = k;
						sendLen = sendLen + sendDataLen;
						dataLeftLen = fileLen - sendLen;
					    // Packets with no data are not sent.
					    if((zeroFlag || i >= tmprcv3) && sendDataLen > 0){	//设备未收到的帧才发送
		            		sendData1[0] = (byte)(i/256);	//[0]:帧号的高字节
		            		sendData1[1] = (byte)(i%256);	//[1]:帧号的低字节
		                    // Here the end flag is 0x01, and 0x00 needs a full first half with
		                    // data still left. For example, a 6000-byte file sends frame 0 as 2048
		                    // (0x00) and 2048 (0x01), then frame 1 as 1904 (0x01).
		                    if(h != 2048 && sendDataLen >= 2048 && dataLeftLen > 0){
		                    	sendData1[2] = (byte)0x00;	//[2]:0x00代表非结束帧
		                    }else{
		                    	sendData1[2] = (byte)0x01;	//[2]:0x01代表结束帧
		                    }
		                    sendData1[3] = (byte)0x00;	 //[3]保留
		                    System.arraycopy(sendData, 0, sendData1, 4, sendDataLen);
							sendBuffer.clear();
		                    for(int j = 0; j < (sendDataLen+4); j++){
							    sendBuffer.add(sendData1[j]);
							}
							// Only send completion is awaited per packet, and unlike downloadFile
							// there is no 30 ms pause between packets.
							mManager.exchangeData(sendBuffer, sendTimeout, this);
							BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
				            boolean ret1 = sendOkCondition.block(sendTimeout);
							sendOkCondition.close();
							BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
				            if(!ret1 || sendErrorCode != 0){
				            	BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called,failed");
			                    sendBuffer.clear();
	                            receiveLength = 0;
	                            new ErrorNotifierMinus100_4(this).start();
			                    return -1;
				            }
				            BluetoothLog.w("download",Util.getMethodLine()+"mDownLoadCondition block");
					    }
				    }
					// Progress fires once per frame sent; for UNS sub-files totalFrames is set to
					// sentFrameCount, the frames of the sub-files already finished.
					if(zeroFlag || i >= tmprcv3){	//通知下载进度
						if(unsFileMode){
							currentFrame = i;
							totalFrames = sentFrameCount;
							new OffsetProgressNotifier(this).start();
						}else{
							currentFrame = i;
							totalFrames = totalFrame;
							new ProgressNotifier(this).start();
						}
					}
				}
				// The loop only ends normally with i equal to totalFrame, so finishing all frames
				// gives 0.
				if(i == totalFrame){
					return 0;
				}
				return -1;
		    }
			BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called,failed");
		    sendBuffer.clear();
		    receiveLength = 0;
		    new ErrorNotifierMinus3_16(this).start();
		    return -1;
	    }
		BluetoothLog.e("download",Util.getMethodLine()+"onSendOk not called, failed");
	    sendBuffer.clear();
	    receiveLength = 0;
	    new ErrorNotifierMinus3(this).start();
	    return -1;
	}
	
	/**
	 * Sends FF FF FF FF 'S' and returns 0 only for the reply 0x06 'S' within 10 s; it starts no
	 * notifier, and the caller picks Minus14 or Minus15 from the return value.
	 */
	private int suspendDownload(CommunicationManagerBase mManager){
		BluetoothLog.w("download",Util.getMethodLine()+"download suspend");
		byte[] downloadSuspendData = new byte[20];	//终止下载命令 FF FF FF FF 'S'
		downloadSuspendData[0]= (byte)0xff;
        downloadSuspendData[1]= (byte)0xff;
        downloadSuspendData[2]= (byte)0xff;
        downloadSuspendData[3]= (byte)0xff;
        downloadSuspendData[4]= (byte)0x53;
		sendBuffer.clear();
		for(int j = 0; j < 5; j++){
			sendBuffer.add(downloadSuspendData[j]);
		}
		receiveLength = 0;	//清零
		for(int i = 0; i < receiveBuffer.length; i++){	//对接收数据清零
			receiveBuffer[i] = 0;
		}
		mManager.exchangeData(sendBuffer, 3000L, this);
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition block");
        boolean ret = sendOkCondition.block(3000L);
		sendOkCondition.close();
		BluetoothLog.w("download",Util.getMethodLine()+"mSendOkCondition close");
        if((ret == true)&&(sendErrorCode == 0)){
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition block");
			ret = dataReadCondition.block(10000L);
			dataReadCondition.close();
			BluetoothLog.w("download",Util.getMethodLine()+"mDataReadCondition close");
			if(!ret){	
				BluetoothLog.e("download",Util.getMethodLine()+"read data timeout");
				sendBuffer.clear();
	            receiveLength = 0;
	            return -1;
			}
			if((receiveBuffer[0] == 0x06)&&(receiveBuffer[1] == 'S')){
				return 0;
			}
			BluetoothLog.e("download",Util.getMethodLine()+"downloadRcvData[0]!=0x06||downloadRcvData[1]!='S'");
			return -1;
		}
		BluetoothLog.w("download",Util.getMethodLine()+"onSendOk not called, failed");
	    sendBuffer.clear();
	    receiveLength = 0;
	    return -1;
	}
	
	/**
	 * 读取文件数据
	 * 返回长度为1的数组表示出错：1--文件路径错误；2--读文件错误
	 */
	private static byte[] readFileBytes(String filePath){
		BluetoothLog.w("download",Util.getMethodLine()+"filePath="+filePath);
		FileInputStream is;
		try {
			is = new FileInputStream(filePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			BluetoothLog.w("download",Util.getMethodLine()+"downLoad FileNotFoundException--1");		
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x01);
			return errorCode;
		}
		int fileLen;
		try {
			fileLen = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.w("download",Util.getMethodLine()+"downLoad IOException--1");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x02);
			return errorCode;
		}
		byte[] rawFileData = new byte[fileLen];	//存放文件数据
		int readLen;
		try {
			readLen = is.read(rawFileData);
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download",Util.getMethodLine()+"is.read failed--IOException--");
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x02);
			return errorCode;
		}
		// A short read is treated as a failure rather than retried.
		if(readLen != fileLen){
			BluetoothLog.e("download",Util.getMethodLine()+" file size!=readLen,size="+fileLen+",readLen="+readLen);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x02);
			return errorCode;
		}
		try {
			is.close();
			return rawFileData;
		} catch (IOException e) {
			e.printStackTrace();
			BluetoothLog.e("download",Util.getMethodLine()+" is.close() failed--IOException--");
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x02);
			return errorCode;
		}
	}

	/**
	 * 按硬件配置信息过滤UNS文件中的子文件，重新组合成新的UNS文件数据
	 * 返回长度为1且值为1的数组表示配置非法或未找到匹配的子文件
	 */
	private static byte[] filterFilesByConfig(byte[] rawFileData, String config){
		// Builds a new UNS image holding only the sub-files whose name field matches the hardware
		// config, with the count, offsets and CRC rewritten so downloadFileData accepts it.
		BluetoothLog.d("download", Util.getMethodLine()+"config="+config);
		int readLen = rawFileData.length;
		if(!subFilesInRange(rawFileData)){
			BluetoothLog.d("download", Util.getMethodLine()+"uns sub file table out of range");
			byte[] errorCode = new byte[1];
			errorCode[0] = ((byte)0x01);
			return errorCode;
		}
		int fileNum2 = (rawFileData[18]&0xff)|((rawFileData[19]&0xff)<<8);	//原始文件中的子文件个数
		BluetoothLog.d("download", Util.getMethodLine()+"readLen="+readLen+",fileNum2="+fileNum2);
		// newFileData and subFilesData are sized to the input length, since the filtered image can
		// never be larger than the original.
		byte[] newFileData = new byte[readLen];	//用于重新整合的文件数据
		int newFilePos = 0;	//新文件头部的写入位置
		byte[] subFilesData = new byte[readLen];	//匹配的子文件数据
		int subFileLen = 0;	//子文件的数据长度
		int subFileNum = 0;	//子文件个数
		// Copies the 128-byte UNS header; the count and the CRC inside it are overwritten at the
		// end.
		System.arraycopy(rawFileData, 0, newFileData, 0, 128);	//复制UNS文件头
		newFilePos += 128;
		String strcfg;
		int cfgLength;
	    // Config must contain H1S1, H2S2 or H3S3. For H1S1 and H2S2 the 4-character code itself is
	    // matched; for H3S3, config needs at least 7 characters, and the text from index 5 on is
	    // matched against a 3-byte name.
	    if(config.contains("H1S1")){
	        strcfg = "H1S1";
	        cfgLength = "H1S1".length();
	    }else if(config.contains("H2S2")){
	        strcfg = "H2S2";
	        cfgLength = "H2S2".length();
	    }else{
	    	if(!config.contains("H3S3")){
	    		BluetoothLog.d("download", Util.getMethodLine()+"the parameter config is illegal");
	    		byte[] errorCode = new byte[1];
		        errorCode[0] = ((byte)0x01);
		        return errorCode;
	    	}
	    	if(config.length() < 7){
	    		BluetoothLog.d("download", Util.getMethodLine()+"the parameter config is illegal--config.length()<7");
	    		byte[] errorCode = new byte[1];
		        errorCode[0] = ((byte)0x01);
		        return errorCode;
	    	}
	        cfgLength = 3;
	        strcfg = config.substring(5);
	        // A short name is padded with one space; for example, a 7-character config gives 2
	        // characters from index 5, padded to 3.
	        if(strcfg.length() < 3){	//不足3位时补空格
	            strcfg = strcfg + " ";
	        }
	    }
    	BluetoothLog.d("download", Util.getMethodLine()+"strcfg="+strcfg);
	    byte[] temp = new byte[cfgLength];
	    for(int j = 0; j < fileNum2; j++){
	    	int subFileHead = 128+(j<<5);	//子文件头的位置,每个子文件头32字节
	    	BluetoothLog.d("download", Util.getMethodLine()+"subFileHead="+subFileHead);
	    	int addr = ((((rawFileData[subFileHead+3]&0xff)<<8 | (rawFileData[subFileHead+2]&0xff))<<8
	    			| (rawFileData[subFileHead+1]&0xff))<<8) | (rawFileData[subFileHead]&0xff);
	    	BluetoothLog.d("download", Util.getMethodLine()+"addr="+addr);
	    	int singleFileLen = ((((rawFileData[subFileHead+7]&0xff)<<8 | (rawFileData[subFileHead+6]&0xff))<<8
	    			| (rawFileData[subFileHead+5]&0xff))<<8) | (rawFileData[subFileHead+4]&0xff);
	    	BluetoothLog.d("download", Util.getMethodLine()+"singleFileLen="+singleFileLen);
	        int namePos;
	        // The name field lies 5 bytes into the sub-file when config equals "H1S1" or "H2S2"
	        // exactly, and 48 bytes in otherwise.
	        if((config.compareTo("H1S1") != 0)&&(config.compareTo("H2S2") != 0)){
	        	namePos = addr+48;
	        }else{
	        	namePos = addr+5;
	        }
	        // The name must lie fully inside the input; otherwise the whole filter fails.
	        if(namePos > readLen - cfgLength){
	        	BluetoothLog.d("download", Util.getMethodLine()+"sub file name out of range");
	        	byte[] errorCode = new byte[1];
	        	errorCode[0] = ((byte)0x01);
	        	return errorCode;
	        }
	        System.arraycopy(rawFileData, namePos, temp, 0, cfgLength);
	        try {
	        	String strFileName = new String(temp,new String("UTF-8"));
				BluetoothLog.d("download", Util.getMethodLine()+"strFileName="+strFileName+".");
		        if(strFileName.compareTo(strcfg) == 0){	//找到需要的文件
		        	// Rejects a match whose header and data would no longer fit in the output
		        	// buffers; the sum is done in long so large lengths cannot overflow.
		        	if((long)newFilePos + 32 + subFileLen + singleFileLen > readLen){
		        		BluetoothLog.d("download", Util.getMethodLine()+"sub files exceed file size");
		        		byte[] errorCode = new byte[1];
		        		errorCode[0] = ((byte)0x01);
		        		return errorCode;
		        	}
		        	//复制子文件头,并在前4字节写下在子文件数据区中的偏移
		        	System.arraycopy(rawFileData, subFileHead, newFileData, newFilePos, 32);
		        	for(int n = 0; n < 4; n++){
		        		newFileData[newFilePos] = (byte)(subFileLen>>(n<<3));
		        		newFilePos++;
		        	}
		        	newFilePos += 28;
		            System.arraycopy(rawFileData, addr, subFilesData, subFileLen, singleFileLen);
		            subFileLen = subFileLen + singleFileLen;
		            subFileNum++;
		        }
			} catch (UnsupportedEncodingException e) {
				BluetoothLog.d("download", Util.getMethodLine()+"get hardconfig UnsupportedEncodingException");
				e.printStackTrace();
			}
	    }
	    // No match gives the {1} error array, which the caller reports as no matching file.
	    if(subFileNum <= 0){	//一个匹配的文件都找不到
	        BluetoothLog.d("download", Util.getMethodLine()+"not find bin files");
            byte[] errorCode = new byte[1];
	        errorCode[0] = ((byte)0x01);
	        return errorCode;
	    }
	    //文件结构中的文件个数重新调整
	    newFileData[18] = (byte)(subFileNum);
	    newFileData[19] = (byte)(subFileNum>>8);
    	BluetoothLog.d("download", Util.getMethodLine()+"subFileNum="+subFileNum+",newFileData[18]="+newFileData[18]+",newFileData[19]="+newFileData[19]);
    	//子文件数据追加到子文件头之后
	    System.arraycopy(subFilesData, 0, newFileData, newFilePos, subFileLen);
	    int totalLen = newFilePos + subFileLen;
    	BluetoothLog.d("download", Util.getMethodLine()+"subFilesLen="+subFileLen);
	    //重新计算每一个子文件的偏移量
	    for(int i = 0; i < subFileNum; i++){
	    	int subFileHead = 128+(i<<5);
	    	int fileOffSet_j = ((((newFileData[subFileHead+3]&0xff)<<8 | (newFileData[subFileHead+2]&0xff))<<8
	    			| (newFileData[subFileHead+1]&0xff))<<8) | (newFileData[subFileHead]&0xff);
	    	int fileLen_j = ((((newFileData[subFileHead+7]&0xff)<<8 | (newFileData[subFileHead+6]&0xff))<<8
	    			| (newFileData[subFileHead+5]&0xff))<<8) | (newFileData[subFileHead+4]&0xff);
	    	// Each relative offset is rebased past the header area; for example, two matches of
	    	// 1000 and 500 bytes go from 0 and 1000 to 192 and 1192, and the image is 1692 bytes.
	    	int newOffset = fileOffSet_j + ((subFileNum<<5)+128);
	    	BluetoothLog.d("download", Util.getMethodLine()+"addr="+newOffset+",subfileLen="+fileLen_j);
	    	newFileData[subFileHead+3] = (byte)(newOffset>>>24);
	    	newFileData[subFileHead+2] = (byte)(newOffset>>16);
	    	newFileData[subFileHead+1] = (byte)(newOffset>>8);
	    	newFileData[subFileHead] = (byte)newOffset;
	    }
	    //重新计算从第18字节开始的CRC16
		byte[] tempc = new byte[totalLen-18];    
	    System.arraycopy(newFileData, 18, tempc, 0, totalLen-18);
		CRC16 rwCrc = new CRC16();
		short cwCrcValue = rwCrc.getCrc(tempc);
	    newFileData[16] = (byte)(cwCrcValue);
	    newFileData[17] = (byte)(cwCrcValue>>8);
	    byte[] returnBuf = new byte[totalLen];
		System.arraycopy(newFileData, 0, returnBuf, 0, totalLen);
	    return returnBuf;
	}
	
	/**
	 * Checks that a UNS image has its 128-byte header, that the table fits, and that every entry
	 * points inside the data and is at least 16 bytes long.
	 */
	private static boolean subFilesInRange(byte[] fileData){
		int len = fileData.length;
		if(len < 128){
			return false;
		}
		int num = ((fileData[19]&0xff)<<8)|(fileData[18]&0xff);
		// Each entry takes 32 bytes after the header; for example, a 4096-byte image allows (4096
		// - 128) / 32 = 124 entries.
		if(num > ((len-128)>>5)){
			return false;
		}
		for(int k = 0; k < num; k++){
			int head = 128+(k<<5);
			int offset = ((fileData[head+3]&0xff)<<24)|((fileData[head+2]&0xff)<<16)|((fileData[head+1]&0xff)<<8)|(fileData[head]&0xff);
			int size = ((fileData[head+7]&0xff)<<24)|((fileData[head+6]&0xff)<<16)|((fileData[head+5]&0xff)<<8)|(fileData[head+4]&0xff);
			// Written as offset > len - size so the check cannot overflow. The minimum of 16 bytes
			// lets the 16-byte type header of each sub-file be read safely.
			if(offset < 0 || size < 16 || offset > len - size){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Does nothing while handler is null; otherwise it drops pending what 0 messages and quits the
	 * handler's looper, so its thread can end.
	 */
	private void releaseReceiveThread(){	//释放接收线程
		if(handler != null){
			handler.removeMessages(0);
            // After this the fields are null, so later callbacks are only logged and a new
            // downLoad call starts a new thread.
            handler.getLooper().quit();
        	handler = null;
        	receiveThread = null;
        }
	}
	
	@Override
	public void onSendOK() {
		BluetoothLog.w("download", "onSendOK");
		if(handler != null){
			// Posts what 1, with no data, for each completed send.
			handler.obtainMessage(1,-1,-1,null).sendToTarget();
		}
	}

	@Override
	public void onProgress(byte[] progressData) {
	}

	@Override
	public void onReceive(byte[] data) {
		BluetoothLog.w("download", "onReceive-data="+Util.byte2string(data, true));
        // Copies the bytes before posting, so the message owns its own array.
        byte[] receiveData = new byte[data.length];
        for(int i = 0; i < receiveData.length; i++){
        	receiveData[i] = data[i];
        }
        if(handler != null){
        	// Posts what 2 with arg1 as the byte count and the copied bytes as obj.
        	handler.obtainMessage(2,receiveData.length, -1, receiveData).sendToTarget();
        }
	} 

	@Override
	public void onTimeout() {
		// Only logged; a waiting method then times out on its own condition-variable block.
		BluetoothLog.w("download", "onTimeout");
	}

	@Override
	public void onError(int err, String detail) {
		BluetoothLog.w("download", "onError-code="+err+",msg="+detail);
        if(handler != null){
        	// Also posts what 2, but with the error code in arg1 and null as obj, unlike
        	// onReceive.
        	handler.obtainMessage(2,err,-1,null).sendToTarget();
        }
	}
}
