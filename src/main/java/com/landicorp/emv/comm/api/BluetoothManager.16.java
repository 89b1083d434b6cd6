/*
 * Reassembles bytes received over a Bluetooth link into framed messages, scans numbered Bluetooth
 * parameter sets for one that opens a device, saves a parameter set as an XML file and answers the
 * base class's open, download and mode calls. Incoming bytes go through UnPackBluetoothFrame.
 * Between calls it keeps a byte queue, a state, a running XOR and a partial CommFrame, and it
 * posts each finished frame to the static eventHandler. Calibration tries parameter numbers 0 to
 * 12 and reports each step on a new thread. Parsing state is guarded by rawDataListLock, while
 * connectLock guards the cancelled flag and the hand-off to the handler.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;

public class BluetoothManager extends CommunicationManagerBase {

	private static String version = "1.5.24.0107";
	/**
	 * Must be assigned before UnPackBluetoothFrame reaches an LRC mismatch or a completed frame,
	 * since both paths lock it; it serializes the cancelled flag and the post to eventHandler.
	 */
	Lock connectLock = null;
	
	boolean connected2 = false;//蓝牙是否已连接: true成功,false则失败

	private HandlerThread broadcastThread = null;
	HandlerThread connectBroadcastThread = null;
	/**
	 * Set to true, under connectLock, when a received frame fails its LRC check.
	 */
	boolean cancelled = false;
	boolean opening = false;
	
	// 指示当前是否正在重连
	boolean reconnecting = false;

	/**
	 * Static, so every instance posts finished frames to the same handler; while it is null, a
	 * completed frame is parsed but not posted.
	 */
	static Handler eventHandler = null;

	// 当前通讯模式
	int communicationMode = -1;

	// 蓝牙帧拆解所用
	FrameState frameState = FrameState.STX;
	// 串口数据接收队列
	ArrayList rawDataList = new ArrayList();
	/**
	 * Collects the data bytes of the frame being parsed; it is cleared after a completed frame or
	 * an LRC mismatch.
	 */
	ArrayList frameDataList = new ArrayList();
	/**
	 * Starts null and must be assigned before the first call to UnPackBluetoothFrame; after each
	 * completed frame a fresh CommFrame replaces it.
	 */
	CommFrame commFrame = null;
	/**
	 * Running XOR over the type, frame number, length and data bytes of the current frame; the
	 * STX, LRC and ETX bytes are not folded in.
	 */
	byte lrc = 0;
	/**
	 * Guards rawDataList and all parsing state, so concurrent calls to UnPackBluetoothFrame append
	 * and parse one at a time.
	 */
	Object rawDataListLock = new Object();

	// 标识用户是否取消连接
	boolean userBreak = false;
	
	// 标识当前是否处在配对过程中
	boolean pairing = false;

	/**
	 * These defaults become the reported parameter set when calibration succeeds with parameter
	 * number 0; being static, they are shared by all instances.
	 */
	static short defaultRfParam = -1;
	static short defaultPairParam = -1;
	static short defaultSleepParam = -1;

	int connectResult;
	
	boolean adapterEnabled = false;
	// 设备蓝牙适配器
	BluetoothAdapter defaultAdapter = null;
	
	private DiscoveryCompleteHandler calibrateHandler = new DiscoveryCompleteHandler(this, Looper.getMainLooper());
	
	Object eventLock = new Object();

	final BroadcastReceiver aclConnectReceiver = new DeviceFoundReceiver(this);

	private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(this);

	// 连接状态变换广播接收者
	static BroadcastReceiver connectStateReceiver = new ConnectionStateReceiver();

	// 配对状态变换接收
	private BroadcastReceiver pairingReceiver = new PairingReceiver(this);

	private int eventState = 0;
	private boolean downloadAborted = false;
	private boolean clearBufferFirst = false;
	/**
	 * Despite its name, holds the frame length assembled from the two length bytes.
	 */
	private short downloadCrc = 0;
	/**
	 * Holds the frame number assembled from the two frame-number bytes.
	 */
	private int downloadBlockCount = 0;
	CalibrateParamCallback calibrateCallBack = null;
	private String calibrateMessage = null;
	/**
	 * Running sum of the parameter numbers tried so far; calibrateY holds the sum over all 13
	 * numbers (78). Both are set just before each progress report.
	 */
	double calibrateX = 0.0;
	double calibrateY = 0.0;
	BluetoothCommParam calibrateParam = null;
	boolean calibrating = false;
	/**
	 * Volatile so that a stopCalibrate call from another thread is seen by the calibration loop,
	 * which reads it once at the start of each attempt.
	 */
	private volatile boolean calibrateStopRequested = false;
	

	/**
	 * （用于保存BluetoothCommParam）将BluetoothCommParam的参数保存到xml文件里
	 * @param context 上下文context
	 * @param bluetoothCommParam 要保存的bluetoothCommParam
	 * @return 参数保存成功返回true否则返回false
	 */
	private static boolean saveCommParam(Context context,
			BluetoothCommParam bluetoothCommParam) {
		com.landicorp.liu.comm.api.CommParameter btComPar = new com.landicorp.liu.comm.api.CommParameter(bluetoothCommParam);

		BluetoothLog
				.w("BluetoothCommManager", "save par to filesystem,"
						+ "BluetoothCommParam.rfCommMethod="
						+ bluetoothCommParam.XCP_getRfCommMethod()
						+ ",BluetoothCommParam.sleepTime="
						+ bluetoothCommParam.XCP_getSleepTime()
						+ ",BluetoothCommParam.needPair="
						+ bluetoothCommParam.XCP_getNeedPair());

		File file = context.getFilesDir();

		// The file path is btCommParam/btCommParams.xml under the app's private files directory.
		File btComParDir = new File(file.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(file.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");

		// The file is created here only when the directory is missing; if the directory already
		// exists, no file is created and the result rests on CommParameter.save alone.
		if (!btComParDir.exists()) {
			btComParDir.mkdirs();
			try {
				btComParFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				BluetoothLog.w("BluetoothCommManager",
						"save--btComParFile.createNewFile() failure!"
								+ "---IOException");
				return false;
			}
		}

		BluetoothLog.w("BluetoothCommManager",
				"save path = " + btComParFile.getAbsolutePath());

		// The method returns whatever save reports.
		if (btComPar.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");
			return true;
		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");
			return false;
		}
	}
	
	/**
	 * Queues every received byte, then drives the frame state machine until the queue is empty, so
	 * an incomplete frame waits in frameState, lrc, frameDataList and commFrame for the next call.
	 * Frame layout: STX (2), type, frame number high and low, length high and low, data, LRC, ETX
	 * (3). Example: type 80, number 0x0001, length 0x0001 and data 0x10 give lrc
	 * 0x50^0x00^0x01^0x00^0x01^0x10 = 0x40, which must equal the LRC byte.
	 */
	public void UnPackBluetoothFrame(byte[] buffer, int len) {
		try {
			// Only buffer[0..len-1] is queued, so len must not exceed buffer.length.
			synchronized (rawDataListLock) {
				for (int i = 0; i < len; i++) {
					rawDataList.add(buffer[i]);
				}
				BluetoothLog.w("BluetoothCommManager", 
						"UnPackBluetoothFrame, rawDataList.size=" + rawDataList.size()
						+ ",curUnpackState=" + frameState);
				
				// Each pass consumes at most one byte or only changes state, so the empty check
				// before the switch keeps every get(0) below from reading an empty queue.
				while (true) {
					if (rawDataList.size() == 0) {
						return;
					}
					
					switch (frameState) {
					case STX: {
						BluetoothLog.w("BluetoothCommManager", "STX");
						// A bad start byte is discarded with error type -1 and the state stays
						// STX; the remaining queued bytes are examined on the next call.
						if ((Byte) (rawDataList.get(0)) == 2) {
							commFrame.setSTX((Byte) rawDataList.get(0));
							rawDataList.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
							rawDataList.remove(0);
							FrameParseException e = new FrameParseException(
									"STX is wrong!");
							e.setErrorType(-1);
							throw e;
						}
						frameState = FrameState.FRAMETYPE;
					}
						break;

					/*
					 * case FRAMETYPE
					 */
					case FRAMETYPE: {
						BluetoothLog.w("BluetoothCommManager", "FRAMETYPE");

						BluetoothLog.w("BluetoothCommManager", 
								"FRAMETYPE=" + rawDataList.get(0));
						// Accepted type bytes are 80, 83, 65, 78, 77, 68 and 67; any other byte is
						// discarded, parsing restarts at STX and error type -3 is thrown.
						if ((Byte) (rawDataList.get(0)) == 80
								|| (Byte) (rawDataList.get(0)) == 83
								|| (Byte) (rawDataList.get(0)) == 65
								|| (Byte) (rawDataList.get(0)) == 78
								|| (Byte) (rawDataList.get(0)) == 77
								|| (Byte) (rawDataList.get(0)) == 68
								|| (Byte) (rawDataList.get(0)) == 67) {
							lrc ^= (Byte) (rawDataList.get(0));
							commFrame.setFrameType((Byte) (rawDataList.get(0)));
							rawDataList.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
							rawDataList.remove(0);
							frameState = FrameState.STX;
							FrameParseException e = new FrameParseException(
									"FrameType is wrong!");
							e.setErrorType(-3);
							throw e;
						}
						frameState = FrameState.FRAMENUMBER_HI;
					}
						break;

					/*
					 * case FRAMENUMBER_HI
					 */
					case FRAMENUMBER_HI: {
						BluetoothLog.w("BluetoothCommManager", 
								"FRAMENUMBER_HI,FRAMENUMBER_HI="
								+ (((Byte) rawDataList.get(0)) & 0x00FF));
						lrc ^= (Byte) (rawDataList.get(0));
						
						downloadBlockCount = 0;
						
						// Example: high byte 0x01 and low byte 0xFF give 0x01FF = 511; the &
						// 0xFF00 here and the & 0x00FF in the low step keep a negative byte from
						// sign-extending into the other half.
						downloadBlockCount = (((Byte) rawDataList.get(0)).intValue() << 8) & 0xFF00;
						rawDataList.remove(0);
						frameState = FrameState.FRAMENUMBER_LO;
					}
						break;

					/*
					 * case FRAMENUMBER_LO
					 */
					case FRAMENUMBER_LO: {
						BluetoothLog.w("BluetoothCommManager", 
								"FRAMENUMBER_LO,FRAMENUMBER_LO="
								+ (((Byte) rawDataList.get(0)) & 0x00FF));
						
						downloadBlockCount |= (((Byte) rawDataList.get(0)) & 0x00FF);
						BluetoothLog.w("BluetoothCommManager", 
								"RcvFrameNumber=" + downloadBlockCount);

						lrc ^= (Byte) (rawDataList.get(0));
						rawDataList.remove(0);
						commFrame.setFrameNumber(downloadBlockCount);
						
						frameState = FrameState.FRAMELENGTH_HI;
					}
						break;

					/*
					 * case FRAMELENGTH_HI
					 */
					case FRAMELENGTH_HI: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
						lrc ^= (Byte) (rawDataList.get(0));

						downloadCrc = 0;
						// The high length byte is shifted without masking, so a high byte of 0x80
						// or above makes the short negative (0x80 gives -32768), and the range
						// check in the next state rejects it.
						downloadCrc = (short) (((Byte) rawDataList.get(0)) << 8);
						rawDataList.remove(0);
						frameState = FrameState.FRAMELENGTH_LO;
					}
						break;

					/*
					 * case FRAMELENGTH_LO
					 */
					case FRAMELENGTH_LO: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");

						downloadCrc |= (0x00FF & (Byte) (rawDataList.get(0)));// & 0x00FF 避免负数
						BluetoothLog.w("BluetoothCommManager", 
								"frameLength=" + downloadCrc);
						// A length error throws -2 without consuming the byte or changing state,
						// so the same byte is read again on the next call.
						if (downloadCrc < 0 || downloadCrc > 65534) {
							BluetoothLog.w("BluetoothCommManager", 
									"FrameLength is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameLength is wrong!");
							e.setErrorType(-2);
							throw e;
						}

						lrc ^= (Byte) (rawDataList.get(0));
						rawDataList.remove(0);
						commFrame.setFrameLength(downloadCrc);
						frameState = FrameState.FRAMEDATA;
					}
						break;

					/*
					 * case FRAMEDATA
					 */
					case FRAMEDATA:
						// Takes one data byte per pass and folds each into lrc; a zero length
						// moves straight to FRAMELRC without consuming a byte.
						if (frameDataList.size() < commFrame.getFrameLength()) {
							lrc ^= (Byte) rawDataList.get(0);
							frameDataList.add((Byte) rawDataList.get(0));
							rawDataList.remove(0);
						}
						if (frameDataList.size() == commFrame.getFrameLength()) {
							BluetoothLog.w("BluetoothCommManager", 
									"FRAMEDATA--read all data="
											+ frameDataList.size());
							commFrame.setFrameData(frameDataList);
							frameState = FrameState.FRAMELRC;
						}
						break;

					/*
					 * case FRAMELRC
					 */
					case FRAMELRC: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
						byte compareLRC = (Byte) rawDataList.get(0);
						rawDataList.remove(0);
						// 判断计算的校验值是否正确
						BluetoothLog.w("BluetoothCommManager", 
								" calcLRC:" + (lrc & 0x00FF) + " compareLRC:"
										+ (compareLRC & 0x00FF));
						// On a mismatch the parser sets cancelled, clears lrc and the data bytes
						// and restarts at STX, then throws error type -4.
						if (lrc != compareLRC) {
							FrameParseException e = new FrameParseException(
									"FrameLRC is wrong! calcLRC:" + (lrc & 0x00FF)
											+ " compareLRC:" + (compareLRC & 0x00FF));
							connectLock.lock();
							cancelled = true;
							connectLock.unlock();
							lrc = 0;
							frameDataList.clear();
							frameState = FrameState.STX;
							e.setErrorType(-4);
							throw e;
						}
						commFrame.setFrameLRC(compareLRC);

						// lrc is reset after the checksum is checked, ready for the next frame.
						lrc = 0;
						frameState = FrameState.FRAMEETX;
					}
						break;

					/*
					 * case FRAMEETX
					 */
					case FRAMEETX: {
						BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
						// A wrong end byte throws -5 and stays queued, with the state left at
						// FRAMEETX.
						if ((Byte) (rawDataList.get(0)) == 3) {
							commFrame.setETX((Byte) rawDataList.get(0));
							rawDataList.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
							FrameParseException e = new FrameParseException(
									"ETX is wrong!");
							e.setErrorType(-5);
							throw e;
						}
						BluetoothLog.w("BluetoothCommManager", "rawDataList size="
								+ rawDataList.size());

						// 一帧数据接收完成
						ArrayList<Byte> tempList = new ArrayList<Byte>();
						for (int i = 0; i < frameDataList.size(); i++) {
							tempList.add((Byte) frameDataList.get(i));
						}
						CommData data = new CommData(commFrame.getFrameType(),
								tempList);
						data.setFrameNum(commFrame.getFrameNumber());
						
						frameDataList.clear();
						frameState = FrameState.STX;
						commFrame = new CommFrame();
						
						// Holding connectLock keeps the null check and the post together; the
						// message carries arg1 = 0 and the CommData as obj.
						connectLock.lock();
						if (eventHandler!=null){//此时通讯可能已经取消
							// Receiving a whole frame while connectResult is 2 moves it to 4 and
							// marks reconnecting.
							if(connectResult == 2){
								connectResult = 4;
								reconnecting = true;
							}
							BluetoothLog.w("BluetoothCommManager", 
									"UnPackBluetoothFrame-send data handle event");
							Message msg = eventHandler.obtainMessage();
							msg.arg1 = 0;
							msg.obj = data;
							msg.sendToTarget();
						}
						connectLock.unlock();
						break;
					}
						
					default:
						break;
					}
				}
			}
		} catch (Throwable thrown) {
			// Every throwable, including the FrameParseException thrown by the states above, is
			// passed to sneakyThrow and its result thrown, so the method declares no checked
			// exception.
			throw sneakyThrow(thrown);
		}
	}
	
	/**
	 * 停止自适应参数扫描
	 */
	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
		// Only sets the flag; the calibration loop checks it before its next attempt, so an
		// attempt already running completes first.
		this.calibrateStopRequested = true;
	}
	
	/**
	 * 自适应参数扫描
	 * @param identifiers 要扫描的蓝牙地址
	 * @param cpcb 扫描回调
	 * @return 是否有参数连接成功
	 */
	@Override
	public boolean calibrateCommParameter(String identifiers, CalibrateParamCallback cpcb) {
		// Tries parameter numbers 0 to 12 in order and returns true as soon as tryOpenDevice
		// returns 0. Each attempt closes resources, removes any existing bond, waits 3 s and then
		// opens, so a full failing scan sleeps at least 39 s. Each report goes out on its own
		// thread and carries calibrateMessage.
		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter begin!!");
		this.calibrateCallBack = cpcb;
		if (identifiers == null) {
			if (this.calibrateCallBack != null) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--identifiers==null");
				this.calibrateMessage= "identifiers==null";
				new ReportInfoCompleteNeg1Thread(this, calibrateMessage).start();
			}	
			this.calibrating = false;
			return false;
		}
		// calibrating acts as the reentry guard: a second call while a scan runs reports -2 and
		// returns false without starting another scan.
		if (this.calibrating) {
			if (this.calibrateCallBack != null) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--is Calibrating now, can't calibrate again!");
				this.calibrateMessage= "is Calibrating now, can't calibrate again!";
				new ReportInfoCompleteNeg2Thread(this, calibrateMessage).start();
			}
			return false;
		}
		this.calibrating = true;
		this.calibrateStopRequested = false;
		double x = 0;
		double y = 0;
		// y is 0+1+...+12 = 78, the total against which the running sum x is reported; after
		// attempt i = 3, x is 6.
		for (int j = 0; j <= 12; j++) {
			y += j;
		}
		for (int i = 0; i <= 12; i++) {
			// 判断是否被停止了
			if (this.calibrateStopRequested) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--exit beacuse stopCalibrate()");
				if (this.calibrateCallBack != null) {
					this.calibrateMessage= "stopCalibrate successful";
					new ReportInfoCompleteNeg4Thread(this, calibrateMessage).start();
				}
				this.calibrating = false;
				return false;
			}
			
			// Parameter number i selects the set; number 0 is reported as the default.
			calibrateParam = new BluetoothCommParam((short) i);
			BluetoothLog.w("BluetoothCommManager", 
					"calibrateCommParameter--try use PARAMETER_NUMBER_" 
							+ calibrateParam.getBluetoothParamNumber());
			x = x + i;
			if (cpcb != null) {
				if (i == 0) {
					calibrateMessage = "try use PARAMETER_NUMBER_DEFAULT to open";
				} else {
					calibrateMessage= "try use PARAMETER_NUMBER_" 
							+ calibrateParam.getBluetoothParamNumber() 
							+ " to open";
				}
				this.calibrateX = x;
				this.calibrateY = y;
				new ReportInfoProgressThread(this, calibrateMessage).start();
			}
			closeResource();
			BluetoothDevice bTDevice = this.defaultAdapter.getRemoteDevice(identifiers);
			// A bonded device is unbonded before each attempt; a failed or throwing removeBond is
			// only logged, and the attempt goes ahead.
			if (bTDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
				try {
					if (!ClsUtils.removeBond(bTDevice.getClass(), bTDevice)){
						BluetoothLog.w("BluetoothCommManager", "cancel pair failed");
					} else {
						BluetoothLog.w("BluetoothCommManager", "cancel pair Success");
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					BluetoothLog.w("BluetoothCommManager", "cancel pair Exception");
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", "not paired");
			}
			// An interrupted sleep is only printed, and the attempt continues.
			try {// 在通讯开始前延时3s
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int openResult = tryOpenDevice(identifiers, calibrateParam);
			// Only a result of 0 counts as success; any other value moves on to the next parameter
			// number.
			if (openResult == 0) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--PARAMETER_NUMBER_" 
								+ calibrateParam.getBluetoothParamNumber() 
								+ " is ok");
				// 连接成功即停止
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// For number 0 the reported set is rebuilt from the static defaults
						// instead of the number-based set.
						calibrateParam = new BluetoothCommParam(
								defaultRfParam, 
								defaultSleepParam, 
								defaultPairParam
								);
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is ok";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" 
								+ calibrateParam.getBluetoothParamNumber() 
								+ " is ok";
					}
					new ReportInfoSuccessThread(this, calibrateMessage).start();
					this.calibrating = false;
					return true;
				} else {
					BluetoothLog.w("BluetoothCommManager", 
							"calibrateCommParameter--cpcb=null,return directly");
					this.calibrating = false;
					return true;
				}
			} else {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--PARAMETER_NUMBER_" 
								+ calibrateParam.getBluetoothParamNumber() 
								+ " is failed");
				if (cpcb != null) {
					if (i == 0) {
						calibrateMessage = "PARAMETER_NUMBER_DEFAULT is failed";
					} else {
						calibrateMessage = "PARAMETER_NUMBER_" 
								+ calibrateParam.getBluetoothParamNumber() 
								+ " is failed";
					}
					new ReportInfoThread(this, calibrateMessage).start();
				}	
			}
		}
		// Reached only after all 13 numbers failed without a stop request.
		BluetoothLog.w("BluetoothCommManager", 
				"calibrateCommParameter--"
						+ "sorry...all para is failed,");
		if (cpcb != null) {
			calibrateMessage = "all PARAMETER_NUMBER failed";
			new ReportInfoCompleteNeg3Thread(this, calibrateMessage).start();
		}
		this.calibrating = false;
		return false;
	}
	
	@Override
	public boolean isConnected() {
		return this.connected2;
	}
	
	@Override
	public void breakOpenProcess() {
		BluetoothLog.w("BluetoothCommManager", "breakOpenProcess");
		// Only raises userBreak and returns at once.
		this.userBreak = true;
	}
	
	@Override
	public int openDevice(String identifiers,
			CommParameter communicationParameter) {
		BluetoothLog
				.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		// Unwraps the Bluetooth part of the parameter and returns tryOpenDevice's result
		// unchanged.
		return tryOpenDevice(identifiers,
				communicationParameter.getBluetoothCommParam());
	}

	@Override
	public int openDevice(String identifiers,
			CommParameter communicationParameter,
			CommunicationCallBack communicationCallBack,
			CommunicationMode modeArgs) {
		BluetoothLog
				.w("BluetoothCommManager",
						"openDevice(identifier,param, cb, mode) begin!");
		// Same delegation, also passing the callback and the mode.
		return tryOpenDevice(identifiers,
				communicationParameter.getBluetoothCommParam(),
				communicationCallBack, modeArgs);
	}
	
	@Override
	public void cancelDownload() {
		BluetoothLog.w("BluetoothCommManager",
				"downloadSuspend,set bDownloadSuspend = true");
		// Only sets downloadAborted and returns at once.
		downloadAborted = true;
	}

	@Override
	public void newDownload(String identifiers,
			DownloadCallback downloadCallback) {
		BluetoothLog.w("BluetoothCommManager",
				"newDownload,set bDownloadClear = true");
		// clearBufferFirst is true only while this downLoad call runs; resetting it afterwards
		// means later downLoad calls see false unless downLoad throws.
		clearBufferFirst = true;
		downLoad(identifiers, downloadCallback);
		clearBufferFirst = false;
	}
	
	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager",
				"getCommunicationMode--commMode=" + communicationMode);
		// Stays -1 until a mode is assigned.
		return communicationMode;
	}
	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		// Constant result: this manager always reports the Bluetooth channel.
		return DeviceCommunicationChannel.BLUETOOTH;
	}
}
