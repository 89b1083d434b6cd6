package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is a process-wide singleton. Instances are obtained only through getInstance, and the
 * constructor is private.
 */
public class BluetoothManager extends CommunicationManagerBase {

	private static String version = "1.5.24.0107";
	private boolean abroadVersion = true;
	private static BluetoothManager instance = null;
	static Context context2 = null;
	private BluetoothAdapter adapter = null;
	Lock connectLock = null;
	Lock stateLock = null;
	boolean connected2 = false;
	boolean connecting = false;
	boolean setupSucceeded = false;
	ConditionVariable connectCondition = null;
	ConditionVariable pairCondition = null;
	/**
	 * This is static, so every instance shares one signal.
	 */
	static ConditionVariable aclDisconnectSignal = new ConditionVariable();
	ConditionVariable closeAckSignal = null;
	int retryCount2 = 0;
	int retryCount3 = 0;
	long ackTimeout = 1000;
	long timeout = 5000;
	CommunicationCallBack callback = null;
	/**
	 * This is the standard Serial Port Profile service UUID used for RFCOMM connections.
	 */
	static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * This key is the same string as the Android extra carried by pairing-request broadcasts.
	 */
	public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

	private HandlerThread broadcastThread = null;
	private Handler broadcastHandler = null;

	HandlerThread connectBroadcastThread = null;
	private Handler connectBroadcastHandler = null;

	/**
	 * These flags are static because the receiver they track is registered on the static context2.
	 */
	static boolean connectReceiverRegistered = false;
	static boolean bondReceiverRegistered = false;

	boolean connectFailed = false;
	boolean bondedLastTime = false;

	boolean cancelled = false;
	boolean opening = false;
	boolean reconnecting = false;
	short frameStxStatus = -1;
	short frameLengthStatus = -1;
	short frameTypeStatus = -1;

	short pairState = -1;

	SetupConnectionThread setupThread;
	BluetoothExchangeThread readState;
	CtrlThread ctrlThread = null;
	static Handler eventHandler = null;
	UnpackDataThread unpackThread = null;
	Handler downloadHandler = null;
	ConditionVariable abortCondition = null;

	BluetoothCommParam commParam = null;
	int sendCount = 0;
	int recvCount = 0;
	ConditionVariable ackCondition = null;
	CommData pendingData = null;

	int maxFrameSize = 75536;
	int maxBufferSize = 75536;
	String pinCode = "0000";
	boolean connected = false;
	private boolean inputLocked = false;
	String deviceAddress = null;
	boolean pairRequested = false;
	int retryCount = 0;
	boolean receiverReady = false;
	static boolean bluetoothStarted = false;

	Timer ackTimeoutTimer = null;
	Timer heartbeatTimer = null;
	long lastActiveTime = 0;

	int communicationMode = -1;
	public static final int MODE_MASTERSLAVE = 0;
	public static final int MODE_DUPLEX = 1;

	boolean discovering = false;
	boolean bondCancelled = false;

	BluetoothDevice connectedDevice = null;
	static BluetoothDevice connectedDevice2 = null;
	int bondAttempts = 0;

	boolean scanning = false;

	private Timer scanTimeoutTimer = null;

	Set bondedDevices = null;

	// 接收帧解析状态
	FrameState frameState = FrameState.STX;

	ArrayList sendQueue = new ArrayList();
	ArrayList receiveQueue = new ArrayList();

	CommFrame currentFrame = null;
	byte frameIndex = 0;

	Object frameLock = new Object();
	Object recvLock = new Object();

	private boolean idle = true;
	boolean userBreak = false;
	boolean pairing = false;
	public static final int MESSAGE_READ = 2;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_IGNORE_ERROR = -11;
	public static final int FRAME_NUMBER_ERROR = -12;
	public static final int FRAME_PROTOCOL_ERROR = -13;
	public static final int FRAME_DATA_ERROR = -14;
	public static final int FRAME_NOT_OVER = 1;
	public static final int FRAME_REPEAT = 11;
	public static final int FRAME_SUB = 12;

	static boolean debugMode = false;
	static short defaultRfParam = -1;
	static short defaultPairParam = -1;
	static short defaultSleepParam = -1;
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

	public static PasskeyCallBack passkeyCb = null;
	public static int mPassKey = 0;

	BluetoothAdapter defaultAdapter = null;

	/**
	 * Field initializers run before the constructor body, so this handler already exists when the
	 * constructor posts message 1 to it.
	 */
	private AdapterInitHandler handler = new AdapterInitHandler(this,
			Looper.getMainLooper());
	// 用于阻塞的条件锁对象
	Object lock = new Object();

	private static boolean broadcastReceived = false;

	private DiscoveryCompleteHandler calibrateHandler = new DiscoveryCompleteHandler(
			this, Looper.getMainLooper());
	Object eventLock = new Object();

	final BroadcastReceiver aclConnectReceiver = new DeviceFoundReceiver(this);
	/**
	 * 蓝牙开关操作广播接收器
	 */
	private final BroadcastReceiver adapterStateReceiver = new BluetoothStateReceiver(
			this);

	static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();

	private BroadcastReceiver pairingReceiver = new PairingReceiver(this);

	public static final int CTRL = 0;
	public static final int USER = 1;
	public static final int PARA = 2;
	public static final int UNS = 3;
	public static final int FONT = 4;
	public static final int USCFG = 5;
	public static final int DBCFG = 6;
	public static final int PROMPT = 7;
	public static final int BTFW = 8;
	public static final int GM = 9;
	public static final int NEWLAND = 50;

	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE = -1; // 不支持的文件类型
	public static final int DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS = -2; // UNS中不支持的文件类型
	public static final int DOWNLOAD_ERROR_HANDSHARK_FAILED = -3; // 下载握手失败
	public static final int DOWNLOAD_ERROR_FILEPATH_WRONG = -4; // 文件路径错误
	public static final int DOWNLOAD_ERROR_FILE_OPERATE_FAILED = -5; // 文件操作失败
	public static final int DOWNLOAD_ERROR_DEVICE_NOT_OPEN = -6; // 连接未打开
	public static final int DOWNLOAD_ERROR_IS_DOWNLOADING_STATE = -7; // 正在下载
	public static final int DOWNLOAD_ERROR_NO_RESPOND_ACK = -8; // 无应答帧
	public static final int DOWNLOAD_ERROR_WRONG_FRAM = -9; // 下载中包错误
	public static final int DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE = -10; // 蓝牙传送线程错误状态
	public static final int DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED = -11; // 蓝牙连接中断
	public static final int DOWNLOAD_ERROR_HANDSHARK_TIMEOUT = -12; // 下载握手超时
	public static final int DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR = -13; // UNS文件校验错误
	public static final int DOWNLOAD_ERROR_SUSPEND_OK = -14; // 下载暂停
	public static final int DOWNLOAD_ERROR_SUSPEND_FAILED = -15; // 暂停失败
	public static final int DOWNLOAD_ERROR_CLEAR_DEVICE_BUFFER_FAILED = -16; // 清除设备缓存阶段出错
	public static final int DOWNLOAD_ERROR_COM_MODE_NOT_DUPLEX = -17; // 非双工模式
	public static final int DOWNLOAD_ERROR_NOT_FIND_MATCH_FILE = -18; // 未找到匹配的文件
	public static final int DOWNLOAD_ERROR_UNKNOWN_ERROR = -100; // 未知错误

	private int downloadMode = 0;
	private List sendBuffer = new ArrayList();

	ConditionVariable downloadCondition = null;
	byte[] downloadBuffer = new byte[512];
	int ackCount = 0;
	boolean downloading = false;
	boolean awaitingSend = false;
	DownloadCallback downloadCallback = null;// 下载回调函数
	DownloadCallback downloadCallback2 = null;
	int downloadProgress = 0;
	private int downloadFileType = 0;
	private boolean downloadSuspended = false;
	int currentFrame2 = 0;
	int totalFrames = 0;
	private boolean downloadAborted = false;
	private boolean clearBufferFirst = false;
	private byte[] endFrame = { (byte) 0x60, 0x55, 0x55, 0x55, 0x55 };
	DownloadState downloadState = DownloadState.DOWNLOAD_START;
	private short downloadCrc = 0;
	private int downloadBlockCount = 0;

	CalibrateParamCallback calibrateCallBack = null;
	private String calibrateMessage = null;
	double calibrateX = 0;
	double calibrateY = 0;
	BluetoothCommParam calibrateParam = null;
	boolean calibrating = false;

	private boolean calibrateStopRequested = false;

	private static int[] downloadStateIndexes;

	private static int[] frameFieldIndexes;

	public static String getLibVersion() {
		return version;
	}

	private BluetoothManager(Context ctx) {
		Log.w("BluetoothCommManager", "BluetoothManager version="
				+ version);
		context2 = ctx;
		connectLock = new ReentrantLock();
		enableCondition = new ConditionVariable();
		connectCondition = new ConditionVariable();

		abortCondition = new ConditionVariable();
		closeAckSignal = new ConditionVariable();

		adapterEnabled = false;
		connected2 = false;
		connecting = false;
		frameState = FrameState.STX;
		sendQueue.clear();
		receiveQueue.clear();
		frameIndex = 0;
		commParam = (BluetoothCommParam) new CommParamLoader("bluetooth")
				.LoadFromResource("com/landicorp/liu/comm/api/BluetoothCommParams.xml");
		

		BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL
				+ ",rfCommMethod=" + commParam.XCP_getRfCommMethod()
				+ ",SleepTime=" + commParam.XCP_getSleepTime() + ",needPair="
				+ commParam.XCP_getNeedPair());
		ackCondition = new ConditionVariable();
		// 增加随机数产生模块用以生成初始包序号
		try {

			Random ran = new Random(256);
			// nextInt() % 256 lies in -255..255 and the byte cast keeps only the low 8 bits. For
			// example, -300 % 256 = -44, which stays -44 as a byte.
			byte frameSeq = (byte) (ran.nextInt() % 256);
			BluetoothLog.w("BluetoothCommManager", "creator fun--framNum ="
					+ frameSeq);
			// A failure here is only printed, and construction continues.
			FrameUtil.init(2048, frameSeq, (short) 0, (byte) (0x01));
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Off the main thread, message 1 goes to the main-looper handler and this thread waits
		// with no timeout until lock is notified. If the main thread is blocked at this point,
		// construction never returns.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		} else {
			// 非主线程时交由主线程Handler获取适配器并等待
			synchronized (lock) {
				// The message is sent while lock is held, so a handler that notifies under the
				// same lock cannot notify before wait() releases it.
				handler.obtainMessage(1)
						.sendToTarget();
				try {
					lock.wait();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 获取蓝牙通信管理类实例
	 * 
	 * @param ctx
	 *            -当前调用本方法上下文
	 */
	public synchronized static BluetoothManager getInstance(Context ctx) {
		BluetoothLog.w("BluetoothCommManager",
				"getInstance(Context ctx) begin!Context=" + ctx);
		Log.w("BluetoothCommManager", "BluetoothManager version="
				+ version);
		if (instance == null) {
			BluetoothLog.w("BluetoothCommManager",
					"mBtCommManager == null, creat a new mBtCommManager!");
			// Construction can block, because of the main-thread wait in the constructor.
			instance = new BluetoothManager(ctx);
		} else if (ctx != context2) {
			BluetoothLog.w("BluetoothCommManager",
					"context is not equal last, refresh it!");
			BluetoothLog.w("BluetoothCommManager",
					"getInstance()--ConnectStateReceiverRegistered="
							+ connectReceiverRegistered);
			if (connectReceiverRegistered && connectStateReceiver != null) {
				BluetoothLog.w("BluetoothCommManager",
						"unregister bluetoothConnectStateRequest Receiver");
				try {
					context2.unregisterReceiver(connectStateReceiver);
					connectReceiverRegistered = false;
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--1--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--1--");
				}
			}
			context2 = ctx;
		}
		return instance;
	}

	/**
	 * This returns null until getInstance(Context) has created the instance.
	 */
	public static BluetoothManager getInstance() {
		BluetoothLog.w("BluetoothCommManager", "getInstance() begin!");
		Log.w("BluetoothCommManager", "BluetoothManager version="
				+ version);
		if (instance == null) {
			return null;
		}
		return instance;
	}

	@Override
	/**
	 * Returns a list of bounded (paired) devices. 获取蓝牙设备注册列表
	 */
	public synchronized ArrayList getBondedDevices() {
		BluetoothLog.w("BluetoothCommManager", "getBondedDevices() begin!");
		if (context2 == null) {
			BluetoothLog.w("BluetoothCommManager", "ctx==null");
			return null;
		}
		if (!defaultAdapter.isEnabled()) {
			BluetoothLog
					.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
			HandlerThread thread = new HandlerThread(
					"getBondedDevices-BluetoothOPThread");
			thread.start();
			Handler opHandler = new Handler(thread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e1) {

				e1.printStackTrace();
			}
			try {
				// The state receiver is registered before enable() is called, so the state-change
				// broadcast cannot be missed. It runs on opHandler's background looper, not the
				// caller's thread.
				context2.registerReceiver(adapterStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						opHandler);
			} catch (IllegalStateException e) {

				e.printStackTrace();
				BluetoothLog
						.e("BluetoothCommManager",
								"getBondedDevices-IllegalStateException--4-1-");
				thread.quit();
				return null;
			} catch (Exception e) {

				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--1--");
				thread.quit();
				return null;
			}

			// On every exit after registration the receiver is unregistered and the helper thread
			// is quit, so neither outlives this call.
			if (!defaultAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					context2.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--3--");
				}
				thread.quit();
				return null;
			}
			// This waits at most 10 s. close() resets the condition so that a later call blocks
			// again instead of passing straight through.
			enableCondition.block(10000L);
			enableCondition.close();
			thread.quit();
			try {
				context2.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--4--");
			}
			// adapterEnabled is only ever set true outside this method, so a timeout with the
			// adapter still off ends in null.
			if (!adapterEnabled) {
				return null;
			}
		}
		DeviceInfo info;
		ArrayList list = new ArrayList();
		Set btDevices = defaultAdapter.getBondedDevices();
		if (btDevices == null) {
			BluetoothLog
					.w("BluetoothCommManager",
							"system method getBondedDevices() return is null");
			return null;
		} else {
			Iterator it = btDevices.iterator();
			// Every device in the system's bonded set is reported as paired, with the Bluetooth
			// channel.
			while (it.hasNext()) {
				BluetoothDevice device = (BluetoothDevice) it.next();
				BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
						+ device.getName() + ",address=" + device.getAddress());
				info = new DeviceInfo();
				info.setName(device.getName());
				info.setIdentifier(device.getAddress());
				info.setBtPairedStatus(true);
				info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
				list.add(info);
			}
			return list;
		}
	}

	public static short getRfCommMethodNum() {
		return defaultRfParam;
	}

	public static short getNeedPair() {
		return defaultPairParam;
	}

	public static short getSleepTime() {
		return defaultSleepParam;
	}

	/**
	 * 初始化连接失败的阻塞次数
	 * 
	 * @param count
	 *            -阻塞连接的次数
	 */
	public static void initOpenFailedBlockCounts(int count) {
		connectCount = count;
	}

	/**
	 * 获取连接失败阻塞次数记录
	 * 
	 * @return 阻塞中的连接次数
	 */
	public static int getOpenFailedBlockCounts() {
		return connectCount;
	}

	/**
	 * 获得蓝牙台当前是否处于测试模式的标志；
	 * 
	 * @return true,测试状态；false，正常生产状态
	 */
	public static boolean getTestMode() {
		return debugMode;
	}

	public static void setTestBluetoothParameter(boolean testMode, short para) {
		BluetoothLog.w("BluetoothCommManager",
				"setTestBluetoothParameter:testMode=" + testMode + ",para="
						+ para);
		// When testMode is false, only debugMode is cleared and the stored defaults stay as they
		// were.
		debugMode = testMode;
		if (testMode) {
			// Cases 1 to 12 cover every combination of needPair {0,1}, rf {3,1,2} and sleep
			// {3000,1000}. Cases 0 and 13 and any other value clear debugMode and leave the
			// defaults unchanged.
			switch (para) {
			case 0:
				debugMode = false;
				break;
			case 1:// needPair=0,rf=3,sleep=3000
				defaultPairParam = 0;
				defaultRfParam = 3;
				defaultSleepParam = 3000;
				break;
			case 2:
				defaultPairParam = 0;
				defaultRfParam = 3;
				defaultSleepParam = 1000;
				break;
			case 3:
				defaultPairParam = 1;
				defaultRfParam = 3;
				defaultSleepParam = 3000;
				break;
			case 4:
				defaultPairParam = 1;
				defaultRfParam = 3;
				defaultSleepParam = 1000;
				break;
			case 5:
				defaultPairParam = 0;
				defaultRfParam = 1;
				defaultSleepParam = 3000;
				break;
			case 6:
				defaultPairParam = 0;
				defaultRfParam = 1;
				defaultSleepParam = 1000;
				break;
			case 7:
				defaultPairParam = 1;
				defaultRfParam = 1;
				defaultSleepParam = 3000;
				break;
			case 8:
				defaultPairParam = 1;
				defaultRfParam = 1;
				defaultSleepParam = 1000;
				break;
			case 9:
				defaultPairParam = 0;
				defaultRfParam = 2;
				defaultSleepParam = 3000;
				break;
			case 10:
				defaultPairParam = 0;
				defaultRfParam = 2;
				defaultSleepParam = 1000;
				break;
			case 11:
				defaultPairParam = 1;
				defaultRfParam = 2;
				defaultSleepParam = 3000;
				break;
			case 12:
				defaultPairParam = 1;
				defaultRfParam = 2;
				defaultSleepParam = 1000;
				break;
			case 13:
				debugMode = false;
				// Case 13 also sets connectWaiting, which stays set because nothing here clears
				// it.
				connectWaiting = true;
				BluetoothLog.w("BluetoothCommManager",
						"setTestBluetoothParameter--user set no delay");
				break;
			default:
				debugMode = false;
				break;
			}
			BluetoothLog.w("BluetoothCommManager",
					"user set btParameter:needPair=" + defaultPairParam
							+ ",RfCommMethodNum=" + defaultRfParam
							+ ",SleepTime=" + defaultSleepParam);
		}
	}

	public static void setCloseNoWaitAclDisconnectBroadcast(boolean enable) {
		BluetoothLog.w("BluetoothCommManager",
				"setCloseNoWaitAclDisconnectBroadcast--enable=" + enable);
		// The value is kept in a static field, so it applies to the single instance and to any
		// later one.
		broadcastReceived = enable;
	}

	/**
	 * 配置配对码回调处理
	 * 
	 * @param passkeyCb
	 *            -回调
	 */
	public static void setPasskeyCallback(PasskeyCallBack passkeyCb) {
		BluetoothLog.w("BluetoothCommManager",
				"setPasskeyCallback--CallBack=" + passkeyCb);
		// This is static, so it is shared process-wide. Passing null clears it.
		BluetoothManager.passkeyCb = passkeyCb;
	}

}
