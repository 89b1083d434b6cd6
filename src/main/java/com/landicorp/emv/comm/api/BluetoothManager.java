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
import android.os.Message;
import android.util.Log;
import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CRC16;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.CommParamLoader;
import com.landicorp.liu.comm.api.FrameParseException;
import com.landicorp.liu.comm.api.FrameState;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.util.Util;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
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

	private static final String TAG = "BluetoothCommManager";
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
	short rfCommMethod = -1;
	short sleepTime = -1;
	short needPair = -1;

	short pairState = -1;

	SetupConnectionThread setupThread;
	BluetoothExchangeThread readState;
	EventThread ctrlThread = null;
	static Handler ctrlHandler = null;
	UnpackDataThread unpackThread = null;
	Handler downloadHandler = null;
	ConditionVariable abortCondition = null;

	BluetoothCommParam commParam = null;
	int sendCount = 0;
	int recvCount = 0;
	int nakCount = 0;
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
	static boolean readBlockFlag = false;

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

	static BroadcastReceiver connectStateReceiver = new ConnectionStateReceiver();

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

	private volatile boolean calibrateStopRequested = false;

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

			Random ran = new Random();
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
		if (context2 == null || defaultAdapter == null) {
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


	/**
	 * Starts a device search after checking the arguments and the adapter, turning the adapter on
	 * if it is off. Returns 0 on success, -4 for a null context or listener, -1 with no adapter,
	 * -2 if the adapter cannot be turned on, and -3 if a receiver cannot be registered or
	 * discovery fails to start.
	 */
	public synchronized int startDiscovery(
			CommunicationManagerBase.DeviceSearchListener dsl, long maxduration,
			Context ctx) {
		int ret = 0;

		Log.d("BluetoothCommManager", Util.getMethodLine() + "begin");

		if ((ctx == null) || (dsl == null)) {
			Log.e("BluetoothCommManager", "startDiscovery--ctx==null||dsl==null");

			return -4;
		}

		// A search is still marked active, so its receiver is dropped from the old context before
		// that context is replaced below.
		if (this.openState != ExchangeState.NOTSTART) {
			this.openState = ExchangeState.NOTSTART;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-1-sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--2--");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--2--");
				}
			}
		}

		this.appContext = ctx;
		this.searchListener2 = dsl;
		// Each search starts with an empty map, so results from an earlier search are not carried
		// over.
		this.deviceMap = new HashMap();
		this.opening = false;

		if (this.defaultAdapter == null) {
			return -1;
		}

		if (!this.defaultAdapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");

			// The state receiver runs on this separate thread, so its broadcast can still arrive
			// while this thread waits below.
			HandlerThread handlerThread = new HandlerThread(
					"BluetoothOPThread");
			handlerThread.start();
			Handler handler = new Handler(
					handlerThread.getLooper());

			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				this.appContext.registerReceiver(this.adapterStateReceiver,
						new IntentFilter(
								"android.bluetooth.adapter.action.STATE_CHANGED"),
						null, handler);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery-IllegalStateException--4-1-");
				handlerThread.quit();
				return -3;
			} catch (Exception e) {
				BluetoothLog
						.e("BluetoothCommManager",
								"registerReceiver-unknow Exception catched--1--");
				handlerThread.quit();
				return -3;
			}
			if (!this.defaultAdapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					this.appContext.unregisterReceiver(this.adapterStateReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"IllegalArgumentException");
				} catch (Exception e) {
					BluetoothLog
							.w("BluetoothCommManager",
									"--unknown Exception catched--3--");
				}
				handlerThread.quit();
				return -2;
			}
			// wait up to 10 s for the adapter state change broadcast
			this.enableCondition.block(10000L);
			// Closing resets the condition, so the next enable attempt waits again instead of
			// passing straight through.
			this.enableCondition.close();
			handlerThread.quit();

			try {
				this.appContext.unregisterReceiver(this.adapterStateReceiver);
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"IllegalArgumentException");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--4--");
			}

			// The wait also ends after 10 s without a broadcast, so only this flag tells whether
			// the adapter came on.
			if (!this.adapterEnabled) {
				return -2;
			}
		}

		this.bondedDevices = this.defaultAdapter.getBondedDevices();
		Iterator iterator = this.bondedDevices.iterator();
		while (iterator.hasNext()) {
			BluetoothDevice bluetoothdevice = (BluetoothDevice) iterator
					.next();
			BluetoothLog.w("BluetoothCommManager", "bondedDevice:name="
					+ bluetoothdevice.getName() + ",address="
					+ bluetoothdevice.getAddress());
		}
		if (this.defaultAdapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery()--is discovering, cancelDisCovery");
			this.defaultAdapter.cancelDiscovery();
		}
		// Unregistering first prevents a second registration. The IllegalArgumentException thrown
		// when nothing was registered is expected and only logged.
		try {
			this.appContext.unregisterReceiver(this.aclConnectReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog.w("BluetoothCommManager",
					"Receiver not registered--3--");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--5--");
		}

		try {
			// The same receiver instance takes all three actions, so one unregisterReceiver call
			// removes them all.
			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter("android.bluetooth.device.action.FOUND"));
			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter(
							"android.bluetooth.adapter.action.DISCOVERY_STARTED"));

			this.appContext.registerReceiver(this.aclConnectReceiver,
					new IntentFilter(
							"android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
		} catch (IllegalStateException e) {
			e.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"startDiscovery-IllegalStateException--4-2-");
			return -3;
		} catch (Exception e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"registerReceiver-unknow Exception catched--2--");
			return -3;
		}
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		BluetoothLog.w("BluetoothCommManager", "Scanning timeout="
				+ maxduration);

		// Short timeouts are raised to a 2 s floor, so a requested 500 ms becomes 2000 ms.
		if (maxduration < 2000L) {
			maxduration = 2000L;
		}

		// Only one scan timeout stays pending; a timer from an earlier search is cancelled before
		// the new one is scheduled.
		if (this.scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager",
					"cancel mScanTimeoutTimer--1");
			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
		}
		this.scanTimeoutTimer = new Timer();
		this.scanTimeoutTimer.schedule(new ScanTimeoutTask(this), maxduration);

		if (!this.defaultAdapter.startDiscovery()) {
			BluetoothLog.e("BluetoothCommManager",
					"mBluetoothAdapter.startDiscovery() failed");
			this.scanTimeoutTimer.cancel();
			this.scanTimeoutTimer = null;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"startDiscovery()-2-sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--4--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--6--");
				}
			}
			return -3;
		}
		return ret;
	}


	public synchronized void stopDiscovery() {
		BluetoothLog.w("BluetoothCommManager", "stopDiscovery()--begin--");
		BluetoothLog.w("BluetoothCommManager", "sSearchState="
				+ this.openState);
		// Cleanup runs only while a search is marked active, so repeated calls do nothing here.
		if (this.openState != ExchangeState.NOTSTART) {
			if ((this.defaultAdapter != null) && (this.defaultAdapter.isDiscovering())) {
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--is discovering, cancelDisCovery");
				this.defaultAdapter.cancelDiscovery();
			}
			this.openState = ExchangeState.NOTSTART;
			if (this.appContext == null)
				BluetoothLog.e("BluetoothCommManager",
						"stopDiscovery()--sSearchDeviceContext==null");
			else {
				try {
					this.appContext.unregisterReceiver(this.aclConnectReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog.w("BluetoothCommManager",
							"Receiver not registered--5--");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--7--");
				}
			}
		}

		// This message goes to the main-looper handler on every call, even when no search was
		// active.
		this.calibrateHandler.obtainMessage(1).sendToTarget();
	}


    /**
     * Returns 0 if already connected or on success, -1 for a malformed address, and -2 when
     * enabling, receiver registration, pairing or setup fails. It returns -3 when the connect wait
     * ran close to its full 60 s. connectLock, context2, defaultAdapter, enableCondition,
     * connectCondition, abortCondition and bluetoothParam must all be non-null before the call.
     * The call can block for about 10 s (enable), then 40 s (pairing), then 60 s (connect), then
     * 10 s (abort).
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam)
    {
        // 连接重入处理。
        connectLock.lock();
        // Reentry check. An existing connection is kept and its state is left untouched.
        if (connected2) {
            connectLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(String identifiers,BluetoothCommParam bluetoothParam)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        opening = true;
        // Scanning is stopped first so discovery does not compete with the connection attempt.
        stopSearchDevices();

        deviceAddress = identifiers;
        pairRequested = false;
        nakCount = 0;
        retryCount = 0;
        communicationMode = 0;

        // Per-attempt pairing and connection flags are reset. stateLock is replaced on every
        // attempt.
        bondState = -1;
        bondCancelled = false;
        pairCondition = new ConditionVariable();
        bondAttempts = 0;
        userBreak = false;
        bondReceiverRegistered = false;
        pairing = false;
        stateLock = new ReentrantLock();
        bluetoothStarted = false;
        connectFailed = false;
        cancelled = false;
        reconnecting = false;
        pairState = -1;
        scanning = true;
        // A pending scan timeout timer is cancelled so it cannot fire during the connection.
        if (scanTimeoutTimer != null)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--cancel mScanTimeoutTimer--2");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }

        // 清空通信收发缓冲区
        synchronized (frameLock)
        {
            // Resets the frame parser to STX and empties both queues under frameLock, so no bytes
            // from an earlier session reach the new one.
            frameState = FrameState.STX;
            sendQueue.clear();
            receiveQueue.clear();
            currentFrame = new CommFrame();
            frameIndex = 0;
        }

        // Validation comes after the state and buffer reset, so even a -1 return leaves the
        // manager reset.
        if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
        {
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--bluetooth device is not legal," + identifiers);
            connectLock.unlock();
            return -1;
        }
        adapter = defaultAdapter;

        final BluetoothDevice device = adapter.getRemoteDevice(identifiers);
        // The device is stored both per instance and in the static field connectedDevice2.
        connectedDevice = device;
        connectedDevice2 = device;
        // 检查蓝牙是否打开,打开失败直接返回
        if (!adapter.isEnabled())
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is not open,opening now!");

            // Broadcasts are delivered on this separate looper because the calling thread blocks
            // on enableCondition below and could not handle them itself.
            HandlerThread adapterReceiverRegisterThread = new HandlerThread("BluetoothOPThread");
            adapterReceiverRegisterThread.start();
            Handler adapterHandler = new Handler(adapterReceiverRegisterThread.getLooper());
            try
            {
                Thread.sleep(200);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            // 蓝牙没打开，阻塞直到打开，10秒无响应返回错误
            try {
                // The state receiver is registered before enable() so the STATE_CHANGED broadcast
                // it waits for cannot arrive unobserved.
                context2.registerReceiver(adapterStateReceiver,
                        new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), null, adapterHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--IllegalStateException--1-1-");
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--registerReceiver-unknow Exception catched--3--");
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2;
            }
            if (!adapter.enable())
            {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--Bluetooth is opening failed !");
                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice--IllegalArgumentException");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--9--");
                }
                adapterReceiverRegisterThread.quit();
                connectLock.unlock();
                return -2; // 结束连接
            }
            // close() re-arms the condition so the next open blocks again instead of passing
            // straight through.
            enableCondition.block(10000L);
            enableCondition.close();
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--IllegalArgumentException");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice----unknown Exception catched--10--");
            }
            adapterReceiverRegisterThread.quit();
            // adapterEnabled is read after the wait, so both a timeout and a refusal to turn on
            // end with -2.
            if (!adapterEnabled)
            {
                connectLock.unlock();
                return -2;
            }
        }
        // Discovery is cancelled because an ongoing inquiry slows connection setup. It is
        // cancelled again just before the setup thread starts.
        if (adapter.isDiscovering())
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }
        // Pairing broadcasts get their own looper so they are handled while this thread waits on
        // pairCondition and connectCondition.
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        bluetoothPairingRequest.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        // Maximum priority lets this receiver see the ordered PAIRING_REQUEST broadcast ahead of
        // other receivers.
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);
        try {
            context2.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--IllegalStateException--2-1-");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        } catch (Exception e) {
            e.printStackTrace();
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--registerReceiver-unknow Exception catched--4--");
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        receiverReady = false;
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----ConnectStateReceiverRegistered="
                + connectReceiverRegistered);
        // connectReceiverRegistered and connectStateReceiver are static, so this ACL-disconnect
        // receiver is registered once across instances. The unregister first drops any leftover
        // registration, and an IllegalArgumentException there only means none existed.
        if (!connectReceiverRegistered) {
            // 监听ACTION_ACL_DISCONNECTED广播

            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice--Receiver not registered--7--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager",
                        "tryOpenDevice----unknown Exception catched--11--");
            }
            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

            IntentFilter connectFilter = new IntentFilter();
            connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            connectFilter.setPriority(Integer.MAX_VALUE);
            try {
                context2.registerReceiver(connectStateReceiver, connectFilter, null,
                        connectBroadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--IllegalStateException--3-1-");
                // Registration of the disconnect receiver failed, so the pairing receiver
                // registered above is undone before returning.
                broadcastThread.quit();
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.e(
                            "BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--12--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--registerReceiver-unknow Exception catched--5--");
                broadcastThread.quit();
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException e2) {
                    BluetoothLog.e(
                            "BluetoothCommManager",
                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager",
                            "tryOpenDevice----unknown Exception catched--12--");
                }
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }
        setTestBluetoothParameter(true, bluetoothParam.bluetoothParamNumber);

        // 启动连接线程
        setupSucceeded = false;
        setupThread = new SetupConnectionThread(this, device);
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----cancelDiscovery");
        adapter.cancelDiscovery();
        BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
        // A needPair of 0 skips pairing entirely and connects directly.
        if (needPair == 0)
        {
            BluetoothLog.w("BluetoothCommManager",
                    "tryOpenDevice--par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        }
        else if (device.getBondState() == BluetoothDevice.BOND_NONE)
        { // 未配对,发起配对
            bondedLastTime = false;
            try {
                // A false result from createBond still leads to a connection attempt. Only a bond
                // that was started is waited on.
                boolean fake = ClsUtils.createBond(device.getClass(), device);
                if (!fake)
                {
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice--ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                }
                else
                {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----wait pair");
                    // Waits up to 40 s for the pairing receiver. The bond state is then read from
                    // the device itself, so a timeout and a rejected PIN both land in the failure
                    // branch.
                    pairCondition.block(40000L);
                    pairCondition.close();
                    pairCondition = null;
                    if (device.getBondState() == BluetoothDevice.BOND_BONDED)// 配对成功
                    {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        connectResult = 1;
                    }
                    else
                    {// 配对失败
                        // 已经发起了连接，但是还没有配对完成已经失败,需要close
                        broadcastThread.quit();
                        try
                        {
                            context2.unregisterReceiver(pairingReceiver);
                        }
                        catch (IllegalArgumentException e2)
                        {
                            BluetoothLog
                                    .e("BluetoothCommManager",
                                            "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                        }
                        catch (Exception e2)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--13--");
                        }
                        // 如果广播线程还存在，先退出。
                        if (connectBroadcastThread != null)
                        {
                            connectBroadcastThread.quit();
                            connectBroadcastThread = null;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--broadcastThreadConnect=null");

                        // 取消广播监听
                        try
                        {
                            context2.unregisterReceiver(connectStateReceiver);
                            connectReceiverRegistered = false;
                        }
                        catch (IllegalArgumentException e)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice--Receiver not registered--133--");
                        }
                        catch (Exception e)
                        {
                            BluetoothLog.w("BluetoothCommManager",
                                    "tryOpenDevice----unknown Exception catched--14--");
                        }

                        // The setup thread was created but never started, so it is cancelled and
                        // interrupted only to release it.
                        connectResult = 0;
                        if (setupThread != null)
                        {
                            setupThread.cancel3();
                            SetupConnectionThread thread_temp = setupThread;
                            try {
                                thread_temp.interrupt();
                            }
                            catch (Exception e3) {
                                BluetoothLog.w("BluetoothCommManager",
                                        ("Exception-1-thread_temp.interrupt Exception:" + e3));
                            }
                            setupThread = null;
                        }
                        try
                        {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException e2)
                        {
                            e2.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager",
                                "tryOpenDevice----pair timeout or pinCode wrong");
                        connectLock.unlock();
                        return -2;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--Exception e--ClsUtils.createBond fail.");
                // setupThread is assigned before this try, so after a createBond exception this
                // branch is normally skipped and the connection is still attempted.
                if (setupThread == null) {
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice--mSetupConnectionThread=null--1--");
                    broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e2) {
                        BluetoothLog
                                .e("BluetoothCommManager",
                                        "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                    } catch (Exception e2) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice----unknown Exception catched--13--");
                    }
                    // 如果广播线程还存在，先退出。
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice--broadcastThreadConnect=null");

                    // 取消广播监听
                    try {
                        context2.unregisterReceiver(connectStateReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException e1) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice--Receiver not registered--133--");
                    } catch (Exception e1) {
                        BluetoothLog.w("BluetoothCommManager",
                                "tryOpenDevice----unknown Exception catched--14--");
                    }
                    connectResult = 0;
                    if (setupThread != null) {
                        setupThread.cancel3();
                        SetupConnectionThread thread_temp = setupThread;
                        try {
                            thread_temp.interrupt();
                        } catch (Exception e1) {
                            BluetoothLog.w("BluetoothCommManager",
                                    ("Exception-1-thread_temp.interrupt Exception:" + e1));
                        }
                        setupThread = null;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    BluetoothLog.e("BluetoothCommManager",
                            "tryOpenDevice----mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            } // try catch
        }
        else
        {
            // 已经配对，直接连接
            bondedLastTime = true;
            BluetoothLog
                    .w("BluetoothCommManager", "tryOpenDevice--bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        }

        // 启动连接处理
        long startTS = System.currentTimeMillis();
        // Blocks until the setup thread or a receiver opens connectCondition, or 60 s pass. The
        // elapsed time is kept to tell a timeout from an early failure.
        connectCondition.block(60000); // 连接超时
        connectCondition.close();
        long endTS = System.currentTimeMillis();
        long costTs = endTS - startTS;
        // The pairing receiver is released whatever the outcome, because pairing is over once the
        // connect wait ends.
        broadcastThread.quit();
        try
        {
            context2.unregisterReceiver(pairingReceiver);
        }
        catch (IllegalArgumentException e2)
        {
            BluetoothLog.e("BluetoothCommManager",
                    "tryOpenDevice--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        }
        catch (Exception e2)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--15--");
        }
        // 判断是连接成功还是超时或者断开了
        if (setupSucceeded)
        {
            // A user break is honoured even after setup succeeded, and resources are closed
            // instead of starting the worker threads.
            if (userBreak)
            {
                BluetoothLog.e("BluetoothCommManager",
                        "tryOpenDevice--connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                connectLock.unlock();
                return -2;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat CtrlThread");
            // Control and unpack threads start only after setup succeeded. The 100 ms sleep below
            // gives them time to run before connected2 is set.
            ctrlThread = new EventThread(this); // 启动控制线程
            ctrlThread.start();

            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--creat UnpackDataThread");
            unpackThread = new UnpackDataThread(this);
            unpackThread.start();

            try
            {
                Thread.sleep(100L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            // connected2 makes later calls return 0 at the reentry check.
            connected2 = true;
            connecting = false;
            setupThread = null;
            connectResult = 2;
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth success");
            connectLock.unlock();
            return 0;
        }
        else
        {
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--mSetupConnectionSuccess="
                    + setupSucceeded);
        }

        // On success the ACL-disconnect receiver stays registered. It is torn down only on this
        // failure path.
        if (connectBroadcastThread != null)
        {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }
        else
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--broadcastThreadConnect=null");

        // 取消广播监听
        try
        {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
        }
        catch (IllegalArgumentException e1)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice--Receiver not registered--133--");
        }
        catch (Exception e1)
        {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice----unknown Exception catched--16--");
        }

        connectFailed = true;

        connectResult = 0;
        if (setupThread != null)
        {
            // Reset runs on its own thread while this one waits up to 10 s on abortCondition, then
            // the setup thread is interrupted and dropped.
            new ResetAndOpenThread(this).start();
            abortCondition.block(10000L);

            abortCondition.close();
            SetupConnectionThread thread_temp = setupThread;
            try {
                thread_temp.interrupt();
            }
            catch (Exception e2) {
                BluetoothLog.w("BluetoothCommManager", ("Exception-1-thread_temp.interrupt Exception:" + e2));
            }
            setupThread = null;
        }
        try
        {
            Thread.sleep(100L);
        }
        catch (InterruptedException e2)
        {
            e2.printStackTrace();
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice--connecting bluetooth failed");
        connectLock.unlock();
        // The wait at the connect condition lasts at most 60000 ms, so more than 59000 ms elapsed
        // means it ran out rather than being opened. For example, 60003 ms returns -3, while a
        // failure signalled after 12000 ms returns -2.
        if (costTs > 59000L)
            return -3;
        return -2;
    }


    /**
     * Opens a Bluetooth connection to the device with the given MAC address,
     * enabling the adapter and pairing first when needed.
     */
    public synchronized int tryOpenDevice(String identifiers, BluetoothCommParam bluetoothParam, CommunicationCallBack cb, CommunicationMode mode) {
        // Returns 0 when connected or already connected, -1 for a malformed address, -3 for an
        // unknown mode or a connect wait over 59 s, and -2 for every other failure. context2,
        // defaultAdapter, connectLock, connectCondition, enableCondition and abortCondition must
        // already be non-null, since nothing here creates them.
        long startTimeMS;
        // connectLock is held for the whole open. Every return below must unlock it first,
        // including the early ones, or the next call blocks forever.
        this.connectLock.lock();
        // An existing connection returns 0 and leaves all state untouched.
        if (this.connected2) {
            this.connectLock.unlock();
            return 0;
        }
        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice(identifiers,bluetoothParam,cb,mode)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
        // The mode is checked before any state is changed, so a bad mode returns -3 with
        // everything untouched.
        if (mode == CommunicationMode.MODE_DUPLEX) {
            this.communicationMode = MODE_DUPLEX;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_DUPLEX");
        } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
            this.communicationMode = 0;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode=MODE_MASTERSLAVE");
        } else {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--CommunicationMode error");
            this.connectLock.unlock();
            return -3;
        }
        // All per-connection flags and counters are reset on every call, so nothing from an
        // earlier attempt leaks into this one.
        this.opening = true;
        stopSearchDevices();
        this.deviceAddress = identifiers;
        this.callback = cb;
        this.pairRequested = false;
        this.nakCount = 0;
        this.retryCount = 0;
        this.bondState = -1;
        this.bondCancelled = false;
        // A fresh pairCondition is needed each time because the bonding path sets it to null after
        // waiting.
        this.pairCondition = new ConditionVariable();
        this.bondAttempts = 0;
        this.userBreak = false;
        bondReceiverRegistered = false;
        this.pairing = false;
        this.stateLock = new ReentrantLock();
        bluetoothStarted = false;
        this.connectFailed = false;
        this.cancelled = false;
        this.reconnecting = false;
        this.pairState = -1;
        this.scanning = true;
        if (this.scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--cancel mScanTimeoutTimer--6");
            this.scanTimeoutTimer.cancel();
            this.scanTimeoutTimer = null;
        }
        // The frame state, both queues, the current frame and the index are reset together under
        // frameLock, so no other holder of that lock sees them half-reset.
        synchronized (this.frameLock) {
            this.frameState = FrameState.STX;
            this.sendQueue.clear();
            this.receiveQueue.clear();
            this.currentFrame = new CommFrame();
            this.frameIndex = (byte) 0;
        }
        // checkBluetoothAddress accepts only the uppercase colon form, e.g. "00:11:22:AA:BB:CC";
        // "00:11:22:aa:bb:cc" fails and the call returns -1.
        if (BluetoothAdapter.checkBluetoothAddress(identifiers)) {
            this.adapter = this.defaultAdapter;
            BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
            this.connectedDevice = device;
            connectedDevice2 = device;
            if (!this.adapter.isEnabled()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is not open,opening now!");
                HandlerThread operationThread = new HandlerThread("BluetoothOPThread");
                operationThread.start();
                Handler operationHandler = new Handler(operationThread.getLooper());
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                try {
                    // The receiver goes on its own looper before enable() is called, because
                    // enabling is asynchronous and the STATE_CHANGED broadcast must not be missed.
                    context2.registerReceiver(this.adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, operationHandler);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--1-5-");
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--15--");
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
                if (this.adapter.enable()) {
                    // Waits at most 10 s. adapterEnabled, not the block result, decides whether to
                    // go on. close() re-arms enableCondition for the next call.
                    this.enableCondition.block(10000);
                    this.enableCondition.close();
                    try {
                        context2.unregisterReceiver(this.adapterStateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--42--");
                    }
                    operationThread.quit();
                    if (!this.adapterEnabled) {
                        this.connectLock.unlock();
                        return -2;
                    }
                } else {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Bluetooth is opening failed !");
                    try {
                        context2.unregisterReceiver(this.adapterStateReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--IllegalArgumentException");
                    } catch (Exception e) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--41--");
                    }
                    operationThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
            }
            // Discovery is cancelled because an ongoing scan slows or disturbs an RFCOMM connect.
            if (this.adapter.isDiscovering()) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--is discovering, cancelDisCovery");
                this.adapter.cancelDiscovery();
            }
            this.broadcastThread = new HandlerThread("examplecorpjdoebluetoothmangerbroadcastthread");
            this.broadcastThread.start();
            this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
            IntentFilter pairingFilter = new IntentFilter();
            pairingFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
            pairingFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
            // Highest priority lets this receiver see ordered pairing broadcasts before other
            // receivers do.
            pairingFilter.setPriority(Integer.MAX_VALUE);
            try {
                context2.registerReceiver(this.pairingReceiver, pairingFilter, null, this.broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--2-5-");
                this.broadcastThread.quit();
                this.connectLock.unlock();
                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--16--");
                this.broadcastThread.quit();
                this.connectLock.unlock();
                return -2;
            }
            this.receiverReady = false;
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--ConnectStateReceiverRegistered=" + connectReceiverRegistered);
            // connectReceiverRegistered and connectStateReceiver are static and shared by every
            // instance. Any stale registration is dropped first; unregisterReceiver throws
            // IllegalArgumentException when nothing is registered, which is the expected case
            // here.
            if (!connectReceiverRegistered) {
                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--8--");
                } catch (Exception e) {
                    BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--43--");
                }
                this.connectBroadcastThread = new HandlerThread("examplecorpbluetoothmangerbroadcastthreadconnect");
                this.connectBroadcastThread.start();
                this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
                IntentFilter connFilter = new IntentFilter();
                connFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                connFilter.setPriority(Integer.MAX_VALUE);
                try {
                    context2.registerReceiver(connectStateReceiver, connFilter, null, this.connectBroadcastHandler);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--IllegalStateException--3-5-");
                    this.broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(this.pairingReceiver);
                    } catch (IllegalArgumentException localException6) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception localException6_1) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    this.connectBroadcastThread.quit();
                    this.connectLock.unlock();
                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--registerReceiver-unknow Exception catched--17--");
                    this.broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(this.pairingReceiver);
                    } catch (IllegalArgumentException localException7) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
                    } catch (Exception localException7_1) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--44--");
                    }
                    this.connectBroadcastThread.quit();
                    this.connectLock.unlock();
                    return -2;
                }
                connectReceiverRegistered = true;
            }
            BluetoothLog.w("BluetoothCommManager", "user indicate para:RfCommMethod=" + bluetoothParam.XCP_getRfCommMethod() + ",SleepTime=" + bluetoothParam.XCP_getSleepTime() + ",NeedPair=" + bluetoothParam.XCP_getNeedPair());
            setTestBluetoothParameter(true, new BluetoothCommParam(bluetoothParam.XCP_getRfCommMethod(), bluetoothParam.XCP_getSleepTime(), bluetoothParam.XCP_getNeedPair()).bluetoothParamNumber);
            this.setupSucceeded = false;
            this.setupThread = new SetupConnectionThread(this, device);
            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback----cancelDiscovery");
            // Cancelled again right before the setup thread starts, in case a scan began after the
            // earlier check.
            this.adapter.cancelDiscovery();
            BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);
            // needPair 0 skips bonding entirely and goes straight to the connect attempt.
            if (this.needPair == 0) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--par file indicate this phone can not pair here.");
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = MODE_DUPLEX;
            } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                this.bondedLastTime = false;
                try {
                    if (ClsUtils.createBond(device.getClass(), device)) {
                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--wait pair");
                        boolean pairResult = this.pairCondition.block(40000);
                        this.pairCondition.close();
                        this.pairCondition = null;
                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            this.setupThread.setDaemon(true);
                            this.setupThread.start();
                            this.connectResult = MODE_DUPLEX;
                        } else {
                            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing + ",block ret=" + pairResult + ",creabBondCount=" + this.bondAttempts);
                            // Not bonded, no pairing under way, and the 40 s wait ran out without
                            // a signal: the connect is still tried, with pairState 0.
                            if (!this.pairing && !pairResult) {
                                this.pairState = (short) 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                this.connectResult = MODE_DUPLEX;
                            } else {
                                if (this.pairing || this.bondAttempts < 6) {
                                    this.broadcastThread.quit();
                                    try {
                                        context2.unregisterReceiver(this.pairingReceiver);
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
                                    }
                                    if (this.connectBroadcastThread != null) {
                                        this.connectBroadcastThread.quit();
                                        this.connectBroadcastThread = null;
                                    } else {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
                                    }
                                    try {
                                        context2.unregisterReceiver(connectStateReceiver);
                                        connectReceiverRegistered = false;
                                    } catch (IllegalArgumentException e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                                    } catch (Exception e) {
                                        BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                                    }
                                    this.connectResult = 0;
                                    if (this.setupThread != null) {
                                        this.setupThread.cancel3();
                                        try {
                                            this.setupThread.interrupt();
                                        } catch (Exception interruptException) {
                                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                                        }
                                        this.setupThread = null;
                                    }
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--pair timeout or pinCode wrong");
                                    this.connectLock.unlock();
                                    return -2;
                                }
                                this.pairState = (short) 0;
                                this.setupThread.setDaemon(true);
                                this.setupThread.start();
                                this.connectResult = MODE_DUPLEX;
                            }
                        }
                    } else {
                        // A failed createBond does not abort; the connect is still attempted
                        // unbonded.
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--ClsUtils.createBond fail.");
                        this.setupThread.setDaemon(true);
                        this.setupThread.start();
                        this.connectResult = MODE_DUPLEX;
                    }
                } catch (Exception e123) {
                    e123.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--Exception e--ClsUtils.createBond fail.");
                    if (this.setupThread == null) {
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null--5--");
                        this.broadcastThread.quit();
                        try {
                            context2.unregisterReceiver(this.pairingReceiver);
                        } catch (IllegalArgumentException e) {
                            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                        } catch (Exception e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--45--");
                        }
                        if (this.connectBroadcastThread != null) {
                            this.connectBroadcastThread.quit();
                            this.connectBroadcastThread = null;
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
                        }
                        try {
                            context2.unregisterReceiver(connectStateReceiver);
                            connectReceiverRegistered = false;
                        } catch (IllegalArgumentException e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
                        } catch (Exception e) {
                            BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--46--");
                        }
                        this.connectResult = 0;
                        if (this.setupThread != null) {
                            this.setupThread.cancel3();
                            try {
                                this.setupThread.interrupt();
                            } catch (Exception interruptException) {
                                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                            }
                            this.setupThread = null;
                        }
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionThread=null,return -2");
                        this.connectLock.unlock();
                        return -2;
                    }
                    // An exception while bonding also falls back to a plain connect attempt.
                    this.setupThread.setDaemon(true);
                    this.setupThread.start();
                    this.connectResult = MODE_DUPLEX;
                }
            } else {
                this.bondedLastTime = true;
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--bonded last time, connect directly");
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = MODE_DUPLEX;
            }
            startTimeMS = System.currentTimeMillis();
            this.connectCondition.block(60000);
            this.connectCondition.close();
            long durationMS = System.currentTimeMillis() - startTimeMS;
            // pairingReceiver is removed on both outcomes. connectStateReceiver stays registered
            // only after success, so ACL_DISCONNECTED keeps arriving while connected.
            this.broadcastThread.quit();
            try {
                context2.unregisterReceiver(this.pairingReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--47--");
            }
            // Setup can succeed after the user broke the open, so userBreak is checked here and
            // the fresh link is closed again.
            if (this.setupSucceeded) {
                if (this.userBreak) {
                    BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed,beacuse user BreakOpenProcess--5");
                    closeResourceInner();
                    this.connectLock.unlock();
                    return -2;
                }
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat CtrlThread");
                // Both worker threads start before connected2 is set, so connected2 true always
                // means they are already running.
                this.ctrlThread = new EventThread(this);
                this.ctrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--creat UnpackDataThread");
                this.unpackThread = new UnpackDataThread(this);
                this.unpackThread.start();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.connected2 = true;
                this.connecting = false;
                // connectResult is 1 (the value of MODE_DUPLEX) while the setup thread runs, 0
                // after a failure and 2 once connected.
                this.connectResult = 2;
                this.setupThread = null;
                BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth success");
                this.connectLock.unlock();
                return 0;
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--mSetupConnectionSuccess=" + this.setupSucceeded);
            if (this.connectBroadcastThread != null) {
                this.connectBroadcastThread.quit();
                this.connectBroadcastThread = null;
            } else {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--broadcastThreadConnect=null");
            }
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--Receiver not registered--133--");
            } catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "tryOpenDevice with callback--unknown Exception catched--48--");
            }
            // On failure a separate thread is started and the setup thread is interrupted only
            // after abortCondition opens, or after 10 s at most.
            this.connectFailed = true;
            this.connectResult = 0;
            if (this.setupThread != null) {
                new ConnectOpenAltThread(this).start();
                this.abortCondition.block(10000);
                this.abortCondition.close();
                try {
                    this.setupThread.interrupt();
                } catch (Exception interruptException) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + interruptException);
                }
                this.setupThread = null;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--connecting bluetooth failed");
            this.connectLock.unlock();
            // a wait that used up nearly the whole connect timeout is reported as a timeout
            if (durationMS > 59000) {
                return -3;
            }
            return -2;
        }
        BluetoothLog.e("BluetoothCommManager", "tryOpenDevice with callback--bluetooth device is not legal," + identifiers);
        this.connectLock.unlock();
        return -1;
    }


    @Override
    public synchronized int openDevice(String mac){
        // connectLock, context2, defaultAdapter, enableCondition, connectCondition and
        // abortCondition are used here without null checks, so they must be set before openDevice
        // is called.
        connectLock.lock();
        try {
        // An open that is already connected changes no state and returns 0.
        if(connected2) {
            connectLock.unlock();
            return 0;
        }

        BluetoothLog.w("BluetoothCommManager", "openDevice(String identifiers)");
        BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
        BluetoothLog.w("BluetoothCommManager", "commMode = MODE_MASTERSLAVE");

        opening = true;
        // 取消搜索
        CommunicationManagerBase.stopSearchDevices();
        // 保存设备信息
        deviceAddress = mac;
        // 清空全局变量
        pairRequested = false;
        // Reset the per-attempt state so that a failed earlier attempt cannot affect this one.
        // pairCondition and stateLock are new objects for each call.
        retryCount = 0;
        communicationMode = 0;
        bondState = 0;
        bondState = -1;
        bondCancelled = false;
        pairCondition = new ConditionVariable();
        bondAttempts = 0;
        userBreak = false;
        // This also clears static flags, which affects every instance.
        bondReceiverRegistered = false;
        pairing = false;
        stateLock =  new ReentrantLock();
        bluetoothStarted = false;
        connectFailed = false;
        cancelled = false;
        reconnecting = false;
        pairState = -1;
        scanning = false;
        if (scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--2");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        // 清空发送和接收队列
        synchronized(frameLock) {
            // Reset the frame parser and both queues under frameLock so that other threads using
            // frameLock never see a partial reset.
            frameState = FrameState.STX;
            sendQueue.clear();
            receiveQueue.clear();
            currentFrame = new CommFrame();
            frameIndex = 0;
        }
        // 检测mac地址合法性
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+mac);
            connectLock.unlock();
            return -1;
        }

        adapter = defaultAdapter;
        final BluetoothDevice tmpDevice = adapter.getRemoteDevice(mac);
        connectedDevice = tmpDevice;
        connectedDevice2 = tmpDevice;

        // The adapter is off. The state receiver is registered before enable() so that the
        // state-change broadcast cannot arrive before anyone is listening.
        if (!adapter.isEnabled()) {								    // 蓝牙没打开
            BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

            HandlerThread mHandlerThread;
            final Handler mHandler;
            mHandlerThread = new HandlerThread("BluetoothOPThread");
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());

            try {
                Thread.sleep(200);
            } catch (InterruptedException e11) {
                e11.printStackTrace();
            }

            // 注册接收蓝牙广播
            try {
                IntentFilter filterBluetoothState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // Broadcasts are delivered on a separate HandlerThread, so the receiver can still
                // run while this thread is blocked on enableCondition.
                context2.registerReceiver(adapterStateReceiver,
                        filterBluetoothState, null, mHandler);
            }
            catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-1-");
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--3--");
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }

            // 打开蓝牙
            if (!adapter.enable()) {
                BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
                // 取消监听
                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--9--");
                }
                // 取消mHandlerThread
                mHandlerThread.quit();
                connectLock.unlock();
                return -2;
            }

            // The wait returns after at most 10 s even if the adapter is still off, so the outcome
            // is read from adapterEnabled, not from the wait.
            enableCondition.block(10000L);                  // 阻塞打开过程
            // Close the condition so that a later block() waits again.
            enableCondition.close();

            // 取消监听
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (IllegalArgumentException ex5) {
                BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
            } catch (Exception ex5) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--10--");
            }
            // 取消mHandlerThread
            mHandlerThread.quit();

            if(!adapterEnabled){
                connectLock.unlock();
                return -2;
            }
        }

        // 取消搜索设备
        if (adapter.isDiscovering()) {
            BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
            adapter.cancelDiscovery();
        }

        // 启动线程去注册接收蓝牙配对广播
        broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
        broadcastThread.start();
        broadcastHandler = new Handler(broadcastThread.getLooper());

        // 注册接收蓝牙配对广播
        IntentFilter bluetoothPairingRequest = new IntentFilter();
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);// 配对请求
        bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);// 配对状态
        bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);								// 提高广播优先级
        try {
            // The pairing receiver runs on broadcastHandler's own thread so it can still run while
            // this method blocks on pairCondition and connectCondition.
            context2.registerReceiver(pairingReceiver, bluetoothPairingRequest, null, broadcastHandler);
        }
        catch (IllegalStateException e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-1-");
            // 取消mHandlerThread
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }
        catch (Exception e1) {
            e1.printStackTrace();
            BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--4--");
            // 取消mHandlerThread
            broadcastThread.quit();
            connectLock.unlock();
            return -2;
        }

        // 注册接收蓝牙连接状态广播
        receiverReady = false;
        BluetoothLog.w("BluetoothCommManager","opendevice()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        // Clear any leftover registration first. IllegalArgumentException only means the receiver
        // was not registered and is ignored.
        if (!connectReceiverRegistered) {
            // 取消监听
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            } catch (IllegalArgumentException ex5) {
                BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--7--");
            } catch (Exception ex5) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--11--");
            }

            connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
            connectBroadcastThread.start();
            connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

            // 注册接收蓝牙连接状态广播
            IntentFilter filterConnectState = new IntentFilter();
            filterConnectState.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);// 蓝牙连接断开广播
            filterConnectState.setPriority(Integer.MAX_VALUE);	// 提高广播优先级
            try {
                context2.registerReceiver(connectStateReceiver, filterConnectState, null, connectBroadcastHandler);
            }
            catch (IllegalStateException e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-1-");
                // 取消mHandlerThread
                broadcastThread.quit();
                // 取消监听
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                // 取消mHandlerThread
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            catch (Exception e1) {
                e1.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--5--");
                // 取消mHandlerThread
                broadcastThread.quit();
                // 取消监听
                try {
                    context2.unregisterReceiver(pairingReceiver);
                } catch (IllegalArgumentException ex5) {
                    BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-1");
                } catch (Exception ex5) {
                    BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--12--");
                }
                // 取消mHandlerThread
                connectBroadcastThread.quit();
                connectLock.unlock();
                return -2;
            }
            connectReceiverRegistered = true;
        }

        setupSucceeded = false;
        // The thread is created here but started only on the paths that go on to connect. The
        // pairing-failure path cancels it without ever starting it.
        setupThread = new SetupConnectionThread(this, tmpDevice);

        // 开始设备连接线程
        BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
        adapter.cancelDiscovery();
        String phoneModle = Build.MODEL;
        BluetoothLog.w("BluetoothCommManager","phone model="+phoneModle);
        // 设备连接
        if (needPair == 0) {
            BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        } else if (tmpDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // 设备未配对
            bondedLastTime = false;
            try {
                // 请求配对
                boolean ret = ClsUtils.createBond(tmpDevice.getClass(), tmpDevice);
                if (ret == false) {
                    BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                } else {
                    BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
                    // Wait up to 40 s for pairing. A false result means the wait timed out without
                    // being signalled.
                    boolean blockResult = pairCondition.block(40000L);				// 等待配对
                    pairCondition.close();
                    // pairCondition is dropped after one use, and the next openDevice creates a
                    // new one.
                    pairCondition = null;
                    if(tmpDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                        setupThread.setDaemon(true);
                        setupThread.start();
                        connectResult = 1;
                    } else {
                        BluetoothLog.d("BluetoothCommManager", "pairing="+pairing
                                +",block ret="+blockResult
                                +",creabBondCount="+bondAttempts);
                        // Not bonded, no pairing in progress, and the wait timed out: connect
                        // anyway and set pairState to 0.
                        if(pairing == false && blockResult == false){
                            pairState = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        } else if(pairing == false && bondAttempts >= 6){
                            pairState = 0;
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        } else {
                            //处理完后就插入解注册pairingreceiver，释放广播线程资源
                            // 取消监听
                            broadcastThread.quit();
                            try {
                                context2.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException ex5) {
                                BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                            } catch (Exception ex5) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                            }

                            // 取消监听
                            if (connectBroadcastThread != null) {
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            } else {
                                BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                            }
                            try {
                                context2.unregisterReceiver(connectStateReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException ex5) {
                                BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
                            } catch (Exception ex5) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                            }
                            connectResult = 0;
                            // 取消线程
                            if (setupThread != null) {
                                setupThread.cancel3();
                                try {
                                    setupThread.interrupt();
                                } catch (Exception e3) {
                                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
                                }
                                setupThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }

                            BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                            connectLock.unlock();
                            return -2;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
                // 取消线程
                if (setupThread == null) {
                    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--1--");
                    //处理完后就插入解注册pairingreceiver，释放广播线程资源

                    // 取消监听
                    broadcastThread.quit();
                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException ex5) {
                        BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--1");
                    } catch (Exception ex5) {
                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--13--");
                    }
                    // 取消监听
                    if (connectBroadcastThread != null) {
                        connectBroadcastThread.quit();
                        connectBroadcastThread = null;
                    } else {
                        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                    }
                    try {
                        context2.unregisterReceiver(connectStateReceiver);
                        connectReceiverRegistered = false;
                    } catch (IllegalArgumentException ex5) {
                        BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
                    } catch (Exception ex5) {
                        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--14--");
                    }
                    connectResult = 0;
                    // 取消线程
                    if (setupThread != null) {
                        setupThread.cancel3();
                        try {
                            setupThread.interrupt();
                        } catch (Exception e3) {
                            BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
                        }
                        setupThread = null;
                    }
                    try { Thread.sleep( 100 );	   } catch ( InterruptedException e1 ) { e1.printStackTrace(); }
                    BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
                    connectLock.unlock();
                    return -2;
                }
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            }
        } else {
            // An already bonded device goes straight to the connection thread.
            bondedLastTime = true;
            // 连接设备
            BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
            setupThread.setDaemon(true);
            setupThread.start();
            connectResult = 1;
        }

        /* 等待建立连接 */
        boolean timeoutFlag = false;
        long time1  = System.currentTimeMillis();
        // Wait up to 60 s for the connection thread to signal.
        connectCondition.block(60000L);
        connectCondition.close();
        long time2 = System.currentTimeMillis();
        long runTime = time2 - time1;
        // A wait longer than 59 s is treated as a timeout. For example, an unsignalled wait
        // returns after about 60000 ms, which is more than 59000, so a failure returns -3. A
        // signal at 30000 ms followed by a failure returns -2.
        if (59000 < runTime){
            timeoutFlag = true;
        }
        connectWaiting = false;
        //处理完后就插入解注册pairingreceiver，释放广播线程资源
        // 取消监听
        broadcastThread.quit();
        try {
            context2.unregisterReceiver(pairingReceiver);
        } catch (IllegalArgumentException ex6) {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3");
        } catch (Exception ex6) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--15--");
        }

        if(setupSucceeded) {		//连接建立成功
            // A setup that succeeds after the user has broken off the open is closed and reported
            // as -2.
            if(userBreak) {
                BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--1");
                closeResourceInner();
                connectLock.unlock();
                return -2;
            }else {
                BluetoothLog.e("BluetoothCommManager","creat CtrlThread");
                // The event and unpack threads are started before connected2 is set, so connected2
                // is true only once both are running.
                ctrlThread = new EventThread(this);
                ctrlThread.start();
                BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
                unpackThread = new UnpackDataThread(this);
                unpackThread.start();

                try { Thread.sleep( 100 );	} catch (InterruptedException e) { e.printStackTrace(); }

                // connectReceiverRegistered is left true here, so the disconnect broadcast stays
                // registered for the life of the connection.
                connected2 = true;
                connecting = false;
                setupThread = null;
                connectResult = 2;
                BluetoothLog.e("BluetoothCommManager","connecting bluetooth success");
                connectLock.unlock();
                return 0;
            }
        }
        BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="+setupSucceeded);
        // 取消监听
        if (connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        try {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
        } catch (IllegalArgumentException ex5) {
            BluetoothLog.w( "BluetoothCommManager", "Receiver not registered--133--");
        } catch (Exception ex5) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--16--");
        }

        connectFailed = true;
        connectResult = 0;
        // If the connection thread is still running, ConnectOpenLateThread is started and this
        // thread waits up to 10 s on abortCondition before interrupting the connection thread and
        // dropping it.
        if (setupThread != null) {
            ConnectOpenLateThread connectOpenLateThread = new ConnectOpenLateThread(this);
            connectOpenLateThread.start();
            abortCondition.block(10000L);
            abortCondition.close();

            try {
                setupThread.interrupt();
            } catch (Exception e3) {
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + e3);
            }
            setupThread = null;
        }
        try { Thread.sleep( 100 );	   } catch ( InterruptedException e1 ) { e1.printStackTrace(); }

        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
        connectLock.unlock();

        // The lock is already released at this point, so a timeout (-3) and other failures (-2)
        // differ only in the return code.
        if(timeoutFlag){
            return -3;
        }else {
            return -2;
        }
        } catch (RuntimeException e) {
            // Every other unlock is followed directly by a return, so the lock is still held here.
            if (broadcastThread != null) {
                broadcastThread.quit();
            }
            try {
                context2.unregisterReceiver(pairingReceiver);
            } catch (Exception ex7) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
            }
            try {
                context2.unregisterReceiver(adapterStateReceiver);
            } catch (Exception ex7) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
            }
            connectLock.unlock();
            throw e;
        }
    }


  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack cb) {
    this.connectLock.lock();
    // A second open while connected does nothing and reports success.
    if (this.connected2) {
      this.connectLock.unlock();
      return 0;
    }

    BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);
    BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");

    this.opening = true;

    // Scanning is stopped before connecting so a running search does not compete with this link.
    stopSearchDevices();

    this.deviceAddress = identifiers;
    this.callback = cb;
    this.pairRequested = false;
    this.nakCount = 0;
    this.retryCount = 0;

    // Mode 1 is the duplex mode named in the log line above.
    this.communicationMode = 1;

    this.bondState = -1;

    this.bondCancelled = false;

    this.pairCondition = new ConditionVariable();

    this.bondAttempts = 0;
    this.userBreak = false;

    bondReceiverRegistered = false;

    this.pairing = false;

    // A fresh lock is made on every open, so nothing held on the previous one carries over.
    this.stateLock = new ReentrantLock();

    bluetoothStarted = false;

    this.connectFailed = false;

    this.cancelled = false;
    this.reconnecting = false;
    this.pairState = -1;

    this.scanning = false;
    // The scan timeout timer is cancelled so it cannot fire in the middle of an open.
    if (this.scanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--3");
      this.scanTimeoutTimer.cancel();
      this.scanTimeoutTimer = null;
    }

    // Framing state is reset under frameLock, the same lock the frame handling uses, so no
    // half-parsed frame survives from an earlier session.
    synchronized (this.frameLock) {
      this.frameState = FrameState.STX;
      this.sendQueue.clear();
      this.receiveQueue.clear();
      this.currentFrame = new CommFrame();
      this.frameIndex = 0;
    }

    // The address is checked only after the per-session state above is reset, so a rejected call
    // still leaves that state cleared.
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers)) {
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.connectLock.unlock();
      return -1;
    }
    // defaultAdapter must already be set before openDevice runs; it is used without a null check.
    this.adapter = this.defaultAdapter;
    BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
    this.connectedDevice = device;
    connectedDevice2 = device;

    // Adapter off: the STATE_CHANGED receiver is registered on its own looper thread before
    // enable() is called, so the state change is not missed.
    if (!this.adapter.isEnabled()) {
      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

      HandlerThread thread = new HandlerThread("BluetoothOPThread");
      thread.start();
      Handler handler = new Handler(thread.getLooper());
      try
      {
        Thread.sleep(200L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      try
      {
        context2.registerReceiver(
          this.adapterStateReceiver, 
          new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), 
          null, handler);
      }
      catch (IllegalStateException e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-2-");
        thread.quit();
        this.connectLock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--6--");
        thread.quit();
        this.connectLock.unlock();
        return -2;
      }

      if (!this.adapter.enable()) {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try {
          context2.unregisterReceiver(this.adapterStateReceiver);
        } catch (IllegalArgumentException e) {
          BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
        } catch (Exception e) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--17--");
        }
        thread.quit();
        this.connectLock.unlock();
        return -2;
      }
      // Waits at most 10 s. Afterwards only adapterEnabled decides the outcome, whether the wait
      // ended by signal or by timeout.
      this.enableCondition.block(10000L);
      this.enableCondition.close();

      try
      {
        // The state receiver is removed on both the success and failure paths of enabling.
        context2.unregisterReceiver(this.adapterStateReceiver);
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--18--");
      }
      thread.quit();
      if (!this.adapterEnabled) {
        this.connectLock.unlock();
        return -2;
      }
    }

    // Discovery is cancelled before connecting because an active inquiry slows connection setup on
    // Android.
    if (this.adapter.isDiscovering()) {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }
    this.broadcastThread = new HandlerThread("acmejdoebluetoothmangerbroadcastthread");
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());

    IntentFilter filter = new IntentFilter();
    filter
      .addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    filter
      .addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

    // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver runs first for
    // ordered pairing broadcasts.
    filter.setPriority(2147483647);
    try {
      context2.registerReceiver(this.pairingReceiver, filter, null, 
        this.broadcastHandler);
    } catch (IllegalStateException e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-2-");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    } catch (Exception e) {
      e.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--7--");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    }

    this.receiverReady = false;

    BluetoothLog.w("BluetoothCommManager", "opendevice()--ConnectStateReceiverRegistered=" + 
      connectReceiverRegistered);

    // connectReceiverRegistered is static and shared by all instances. A possibly stale
    // registration is removed first; IllegalArgumentException here just means nothing was
    // registered.
    if (!connectReceiverRegistered) {
      try {
        context2.unregisterReceiver(connectStateReceiver);
        connectReceiverRegistered = false;
      } catch (IllegalArgumentException e) {
        BluetoothLog.w("BluetoothCommManager", "Receiver not registered--8--");
      } catch (Exception e) {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--19--");
      }

      this.connectBroadcastThread = new HandlerThread("acmebluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());

      filter = new IntentFilter();
      filter
        .addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

      filter.setPriority(2147483647);
      try {
        context2.registerReceiver(connectStateReceiver, filter, null, 
          this.connectBroadcastHandler);
      } catch (IllegalStateException e) {
        // If registration fails, the pairing receiver and both broadcast threads are undone before
        // returning.
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-2-");
        this.broadcastThread.quit();
        try {
          context2.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e2) {
          BluetoothLog.e("BluetoothCommManager", 
            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
        }

        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;
      } catch (Exception e) {
        e.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--8--");
        this.broadcastThread.quit();
        try {
          context2.unregisterReceiver(this.pairingReceiver);
        } catch (IllegalArgumentException e2) {
          BluetoothLog.e("BluetoothCommManager", 
            "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-2");
        } catch (Exception e2) {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--20--");
        }

        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      // The disconnect receiver stays registered after a successful open so ACL_DISCONNECTED is
      // still seen later. Only failure paths remove it.
      connectReceiverRegistered = true;
    }
    this.setupSucceeded = false;
    this.setupThread = new SetupConnectionThread(this, device);

    BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

    this.adapter.cancelDiscovery();

    BluetoothLog.w("BluetoothCommManager", "phone model=" + Build.MODEL);

    // needPair 0 skips pairing entirely and connects straight away.
    if (this.needPair == 0) {
      BluetoothLog.w("BluetoothCommManager", "par file indicate this phone can not pair here.");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    } else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
      // Not bonded yet: pair first; BOND_BONDED afterwards means pairing succeeded
      this.bondedLastTime = false;
      try
      {
        boolean res = ClsUtils.createBond(device.getClass(), 
          device);

        if (res) {
          BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");

          // Waits up to 40 s for pairing to finish. pairCondition is cleared afterwards and is not
          // usable until the next open.
          boolean retBlock = this.pairCondition.block(40000L);
          this.pairCondition.close();
          this.pairCondition = null;

          if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            this.connectResult = 1;
          } else {
            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing + 
              ",block ret=" + retBlock + ",creabBondCount=" + this.bondAttempts);

            // Not bonded, no pairing in progress and the wait timed out: the connection is still
            // attempted, with pairState 0.
            if ((!this.pairing) && (!retBlock)) {
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            } else {
              // A pairing still in progress, or fewer than 6 bond attempts, is treated as a wrong
              // PIN or pairing timeout. Everything is torn down and -2 is returned. At 6 or more
              // attempts the connection is tried anyway.
              if ((this.pairing) || (this.bondAttempts < 6)) {
                this.broadcastThread.quit();
                try {
                  context2.unregisterReceiver(this.pairingReceiver);
                } catch (IllegalArgumentException e2) {
                  BluetoothLog.e("BluetoothCommManager", 
                    "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
                } catch (Exception e2) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
                }
                if (this.connectBroadcastThread != null) {
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                } else {
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }

                try
                {
                  context2.unregisterReceiver(connectStateReceiver);
                  connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
                } catch (Exception e2) {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
                }

                this.connectResult = 0;
                if (this.setupThread != null) {
                  this.setupThread.cancel3();
                  try {
                    this.setupThread.interrupt();
                  } catch (Exception e2) {
                    BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
                      e2);
                  }
                  this.setupThread = null;
                }

                try
                {
                  Thread.sleep(100L);
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.connectLock.unlock();
                return -2;
              }
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            }
          }
        } else {
          BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
          // A false result from createBond does not abort; the connection is still attempted.
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }
      } catch (Exception e3) {
        e3.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        // An exception from createBond also falls back to connecting, as long as the setup thread
        // exists.
        if (this.setupThread != null) {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        } else {
          BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--2--");
          this.broadcastThread.quit();
          try {
            context2.unregisterReceiver(this.pairingReceiver);
          } catch (IllegalArgumentException e2) {
            BluetoothLog.e("BluetoothCommManager", 
              "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--4");
          } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--21--");
          }
          if (this.connectBroadcastThread != null) {
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          } else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
          }

          try
          {
            context2.unregisterReceiver(connectStateReceiver);
            connectReceiverRegistered = false;
          } catch (IllegalArgumentException e) {
            BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
          } catch (Exception e2) {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--22--");
          }

          this.connectResult = 0;
          if (this.setupThread != null) {
            this.setupThread.cancel3();
            try {
              this.setupThread.interrupt();
            } catch (Exception e2) {
              BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
                e2);
            }
            this.setupThread = null;
          }

          try
          {
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.connectLock.unlock();
          return -2;
        }
      }
    } else {
      // Already bonded, so it connects directly without pairing.
      this.bondedLastTime = true;
      BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }

    // connectResult 1 means the setup thread is running. The 60 s wait ends early when
    // connectCondition is opened. The elapsed time is kept to tell a timeout apart from an early
    // failure.
    long start = System.currentTimeMillis();
    this.connectCondition.block(60000L);
    this.connectCondition.close();
    long end = System.currentTimeMillis();
    long elapseTime = end - start;

    // The pairing receiver is always removed here, whatever the outcome.
    connectWaiting = false;
    this.broadcastThread.quit();
    try
    {
      context2.unregisterReceiver(this.pairingReceiver);
    } catch (IllegalArgumentException e2) {
      BluetoothLog.e("BluetoothCommManager", 
        "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--6");
    } catch (Exception e2) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--23--");
    }

    if (this.setupSucceeded)
    {
      // A user break during setup wins over a successful setup: resources are closed and -2 is
      // returned.
      if (this.userBreak) {
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--2");
        closeResourceInner();
        this.connectLock.unlock();
        return -2;
      }
      BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
      // Event and unpack threads start before connected2 is set. The 100 ms pause lets them begin
      // running before callers can use the link.
      this.ctrlThread = new EventThread(this);
      this.ctrlThread.start();

      BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
      this.unpackThread = new UnpackDataThread(this);
      this.unpackThread.start();
      try {
        Thread.sleep(100L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      this.connected2 = true;
      this.connecting = false;
      // connectResult: 0 failed, 1 connecting, 2 connected.
      this.connectResult = 2;
      this.setupThread = null;
      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
      this.connectLock.unlock();
      return 0;
    }
    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
    if (this.connectBroadcastThread != null) {
      this.connectBroadcastThread.quit();
      this.connectBroadcastThread = null;
    } else {
      BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
    }

    try
    {
      context2.unregisterReceiver(connectStateReceiver);
      connectReceiverRegistered = false;
    } catch (IllegalArgumentException e) {
      BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
    } catch (Exception e2) {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--24--");
    }

    // Failure path: the disconnect receiver and its thread are released, unlike on success.
    this.connectFailed = true;
    this.connectResult = 0;
    if (this.setupThread != null) {
      // ResetAndOpenThread2 runs first, and up to 10 s is spent waiting on abortCondition before
      // the setup thread is interrupted.
      new ResetAndOpenThread2(this).start();
      this.abortCondition.block(10000L);
      this.abortCondition.close();

      try {
        this.setupThread.interrupt();
      } catch (Exception e2) {
        BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + 
          e2);
      }
      this.setupThread = null;
    }
    try
    {
      Thread.sleep(100L);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
    this.connectLock.unlock();
    // Example: a wait that returns after 59500 ms counts as a timeout (-3); one that returns after
    // 3000 ms gives -2.
    if (elapseTime > 59000L) {
      return -3;
    }
    return -2;
  }


	// Create connection
	@Override
	public synchronized int openDeviceWithSetpin(String ID, String secret,
			CommunicationCallBack callBack) {		
		// Every return below must unlock mConnectLock by hand, since no finally block does it. The
		// method is also synchronized, so opens never overlap. A second call while connected
		// returns 0 at once.
		connectLock.lock(); // Lock down
		if (connected2) {
			connectLock.unlock();
			return 0;
		}
		BluetoothLog.w("BluetoothCommManager",
				"openDeviceWithSetpin(identifiers,pinCode,cb)");
		BluetoothLog.w("BluetoothCommManager", "mac=" + ID);
		BluetoothLog.w("BluetoothCommManager", "commMode = MODE_DUPLEX");
		opening = true;

		// Reset all per-attempt state before the address check, so even a rejected call leaves no
		// flags or frames from an earlier attempt.
		stopSearchDevices();		
		connected = true;
		pinCode = secret;
		deviceAddress = ID;
		callback = callBack;
		pairRequested = false;
		nakCount = 0;
		retryCount = 0;
		communicationMode = 1;
		bondState = -1;
		bondCancelled = false;
		pairCondition = new ConditionVariable();
		bondAttempts = 0;
		userBreak = false;
		bondReceiverRegistered = false;
		pairing = false;
		stateLock = new ReentrantLock();
		bluetoothStarted = false;
		connectFailed = false;
		cancelled = false;
		reconnecting = false;
		pairState = -1;
		scanning = false;
		if (scanTimeoutTimer != null) {
			BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--4");
			scanTimeoutTimer.cancel();
			scanTimeoutTimer = null;
		}
		// frameLock guards the frame buffers, so they are cleared under it.
		synchronized (frameLock) {
			frameState = FrameState.STX;
			sendQueue.clear();
			receiveQueue.clear();
			currentFrame = new CommFrame();
			frameIndex = 0;
		}
		// Only a well-formed MAC is accepted. Any other string returns -1 and never touches the
		// adapter.
		if (!BluetoothAdapter.checkBluetoothAddress(ID)) {
			BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal,"+ID);
			connectLock.unlock();
			return -1;
		}
		adapter = defaultAdapter;		
		final BluetoothDevice device = adapter
				.getRemoteDevice(deviceAddress);
		connectedDevice = device;
		connectedDevice2 = device;
		// If Bluetooth is off, the state receiver is registered on its own thread before enable(),
		// so the state-change broadcast cannot arrive unseen.
		if (!adapter.isEnabled()) {
			BluetoothLog.e("BluetoothCommManager",
					"Bluetooth is not open,opening now!");
			HandlerThread openThread = new HandlerThread("BluetoothOPThread");
			openThread.start();
			Handler openHandler = new Handler(openThread.getLooper());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e4) {
				e4.printStackTrace();
			}
			try {
				context2.registerReceiver(adapterStateReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED), null,
						openHandler);

			} catch (IllegalStateException e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--1-3-");
				openThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--9--");
				openThread.quit();
				connectLock.unlock();
				return -2;
			}
			if (!adapter.enable()) {
				BluetoothLog.e("BluetoothCommManager",
						"Bluetooth is opening failed !");
				try {
					context2.unregisterReceiver(adapterStateReceiver);
				} catch (IllegalArgumentException e1) {
					BluetoothLog.w("BluetoothCommManager",
							"IllegalArgumentException");
				} catch (Exception e1) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--25--");
				}
				openThread.quit();
				connectLock.unlock();
				return -2;
			}

			// Waits at most 10000 ms. close() resets the condition for the next open, and
			// bluetoothEnaled alone decides whether to go on.
			enableCondition.block(10000);
			enableCondition.close();
			try {
				context2.unregisterReceiver(adapterStateReceiver);
			} catch (IllegalArgumentException e1) {
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			} catch (Exception e1) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--26--");
			}
			openThread.quit();

			if (!adapterEnabled) {
				connectLock.unlock();
				return -2;
			}
		}

		// Cancel scanning
		if (adapter.isDiscovering()) {
			BluetoothLog.e("BluetoothCommManager",
					"is discovering, cancelDisCovery");
			adapter.cancelDiscovery();
		}
		// Register broadcast to receive passwords during pairing
		broadcastThread = new HandlerThread("acmedevbluetoothmangerbroadcastthread");
		broadcastThread.start();
		broadcastHandler = new Handler(broadcastThread.getLooper());
		IntentFilter intentfilter = new IntentFilter();
		intentfilter
				.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
		intentfilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Highest priority, so this receiver sees the ordered pairing broadcast before
		// lower-priority receivers.
		intentfilter.setPriority(Integer.MAX_VALUE);
		try {
			context2.registerReceiver(pairingReceiver,
					intentfilter, null, broadcastHandler);
		} catch (IllegalStateException e5) {
			e5.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"IllegalStateException--2-3-");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		} catch (Exception e5) {
			e5.printStackTrace();
			BluetoothLog.e("BluetoothCommManager",
					"registerReceiver-unknow Exception catched--10--");
			broadcastThread.quit();
			connectLock.unlock();
			return -2;
		}
		receiverReady = false;						
		BluetoothLog.w("BluetoothCommManager",
				"opendeviceWithsetpin()--ConnectStateReceiverRegistered="
						+ connectReceiverRegistered);
		if (!connectReceiverRegistered) {
			// Registered connection status change receiver
			try {
				// Clears any earlier registration first. IllegalArgumentException here just means
				// none existed.
				context2.unregisterReceiver(connectStateReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager",
						"Receiver not registered--9--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--27--");
			}
			connectBroadcastThread = new HandlerThread(
					"acmebluetoothmangerbroadcastthreadconnect");
			connectBroadcastThread.start();
			connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());
			IntentFilter intentfilterConnect = new IntentFilter();
			intentfilterConnect
					.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");

			intentfilterConnect.setPriority(Integer.MAX_VALUE);
			try {
				context2.registerReceiver(connectStateReceiver,
						intentfilterConnect, null, connectBroadcastHandler);
			} catch (IllegalStateException e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"IllegalStateException--3-3-");
				// If this registration fails, the pairing receiver and both threads are also
				// undone before returning -2.
				broadcastThread.quit();
				try {
					context2.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			} catch (Exception e5) {
				e5.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"registerReceiver-unknow Exception catched--11--");
				broadcastThread.quit();
				try {
					context2.unregisterReceiver(pairingReceiver);
				} catch (IllegalArgumentException e) {
					BluetoothLog
							.e("BluetoothCommManager",
									"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-3");
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager",
							"--unknown Exception catched--28--");
				}
				connectBroadcastThread.quit();
				connectLock.unlock();
				return -2;
			}
			connectReceiverRegistered = true;
		}
		setupSucceeded = false;

		setupThread = new SetupConnectionThread(this, device);// Connect thread, started below

		BluetoothLog.w("BluetoothCommManager","opendevice()--cancelDiscovery");
		adapter.cancelDiscovery();
		BluetoothLog.w("BluetoothCommManager","phone model="+Build.MODEL);

		// needPair 0 skips bonding entirely and connects directly.
		if((needPair == 0)){
			BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
			setupThread.setDaemon(true);
			setupThread.start();
			connectResult = 1;	
		}else if (device.getBondState() != BluetoothDevice.BOND_NONE) {
			bondedLastTime = true;
			BluetoothLog.w("BluetoothCommManager",
					"bonded last time, connect directly");
			setupThread.setDaemon(true);
			setupThread.start();
			connectResult = 1;
		} else {
			bondedLastTime = false;
			try {
				boolean ret = ClsUtils.createBond(device.getClass(), device);
				if (!ret) {
					BluetoothLog.e("BluetoothCommManager",
							"ClsUtils.createBond fail.");

					setupThread.setDaemon(true);
					setupThread.start();
					connectResult = 1;
				} else {

					BluetoothLog.w("BluetoothCommManager",
							"opendevice()--wait pair");
					
					// Waits up to 40000 ms for the pairing receiver. blockRet is false if that
					// time ran out without the condition being opened.
					boolean blockRet = pairCondition.block(40000);
					
					pairCondition.close();
					
					// A fresh ConditionVariable is made on each open, so the one used here is
					// dropped after the wait.
					pairCondition = null;
					if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
						setupThread.setDaemon(true);
						setupThread.start();
						connectResult = 1;
					} else {
						BluetoothLog.d("BluetoothCommManager",
								"pairing=" + pairing + ",block ret="
										+ blockRet + ",creabBondCount="
										+ bondAttempts);
						// No pairing request was seen and the wait timed out. bondSpp is set to 0
						// and a connect is tried anyway.
						if (!pairing && !blockRet) {
							pairState = 0;
							setupThread.setDaemon(true);
							setupThread.start();
							connectResult = 1;
						} else {
							// A connect is also tried with no pairing seen once createBondCount
							// reaches 6. Any other outcome counts as a pairing timeout or wrong
							// PIN.
							if (!pairing && bondAttempts >= 6) {
								pairState = 0;
								setupThread.setDaemon(true);
								setupThread.start();
								connectResult = 1;
							} else {
								
								broadcastThread.quit();
								try {
									context2.unregisterReceiver(pairingReceiver);
								} catch (IllegalArgumentException e) {
									BluetoothLog
											.e("BluetoothCommManager",
													"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--29--");
								}
								if (connectBroadcastThread != null) {
									connectBroadcastThread.quit();
									connectBroadcastThread = null;
								} else {
									BluetoothLog.w("BluetoothCommManager",
											"broadcastThreadConnect=null");
								}
								try {
									context2.unregisterReceiver(connectStateReceiver);
									connectReceiverRegistered = false;
								} catch (IllegalArgumentException e) {
									BluetoothLog.w("BluetoothCommManager",
											"Receiver not registered--133--");
								} catch (Exception e) {
									BluetoothLog.w("BluetoothCommManager",
											"--unknown Exception catched--30--");
								}
								// Full unwind on pairing failure: both receivers, both broadcast
								// threads, and the setup thread, which is cancelled and
								// interrupted before -2.
								connectResult = 0;
								if (setupThread != null) {
									setupThread.cancel3();
									SetupConnectionThread thread_temp = setupThread;
									setupThread = null;
									try {
										thread_temp.interrupt();
									} catch (Exception e) {
										BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
									}
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								BluetoothLog.e("BluetoothCommManager","opendevice--pair timeout or pinCode wrong");
								connectLock.unlock();
								return -2;
							}
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				BluetoothLog.e("BluetoothCommManager",
						"Exception e--ClsUtils.createBond fail.");
				// The setup thread is null only if the failure path above had already released it.
				// That case unwinds the same way. Otherwise an exception from createBond still
				// falls through to a direct connect.
				if (setupThread == null) {
					BluetoothLog.e("BluetoothCommManager",
							"mSetupConnectionThread=null--3--");
					broadcastThread.quit();
					try {
						context2.unregisterReceiver(pairingReceiver);
					} catch (IllegalArgumentException e2) {
						BluetoothLog
								.e("BluetoothCommManager",
										"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--7");
					} catch (Exception e2) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--29--");
					}
					if (connectBroadcastThread != null) {
						connectBroadcastThread.quit();
						connectBroadcastThread = null;
					} else {
						BluetoothLog.w("BluetoothCommManager",
								"broadcastThreadConnect=null");
					}
					try {
						context2.unregisterReceiver(connectStateReceiver);
						connectReceiverRegistered = false;
					} catch (IllegalArgumentException e1) {
						BluetoothLog.w("BluetoothCommManager",
								"Receiver not registered--133--");
					} catch (Exception e1) {
						BluetoothLog.w("BluetoothCommManager",
								"--unknown Exception catched--30--");
					}
					connectResult = 0;
					if (setupThread != null) {
						setupThread.cancel3();
						SetupConnectionThread thread_temp2 = setupThread;
						setupThread = null;
						try {
							thread_temp2.interrupt();
						} catch (Exception e3) {
							BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e3);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					BluetoothLog.e("BluetoothCommManager",
							"opendevice--mSetupConnectionThread=null,return -2");
					connectLock.unlock();
					return -2;
				}

				setupThread.setDaemon(true);
				setupThread.start();
				connectResult = 1;
			}
		}
		// Wait for connection
		long lStartTime = System.currentTimeMillis();
		// Waits at most 60000 ms for the setup thread. waitCost separates a full timeout (-3) from
		// an earlier failure (-2).
		connectCondition.block(60000);
		connectCondition.close();
		long lEndTime = System.currentTimeMillis();
		long waitCost = lEndTime - lStartTime;
		
		connectWaiting = false;
		// The pairing receiver is dropped whatever the outcome. connectStateReceiver is kept only
		// on success, to report ACL disconnects.
		broadcastThread.quit();
		try {
			context2.unregisterReceiver(pairingReceiver);
		} catch (IllegalArgumentException e) {
			BluetoothLog
					.e("BluetoothCommManager",
							"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--9");
		} catch (Exception e) {
			BluetoothLog.w("BluetoothCommManager",
					"--unknown Exception catched--31--");
		}
		if (setupSucceeded) {
			// A cancel that arrived during the wait wins over a successful setup.
			// closeResourceInner releases what was opened.
			if (userBreak) {
				BluetoothLog.e("BluetoothCommManager",
						"connecting bluetooth failed,beacuse user BreakOpenProcess--3");
				closeResourceInner();
				connectLock.unlock();
				return -2;
			}
			
			BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
			// The event and unpack threads start before mConnected is set, so a caller seeing
			// mConnected already has them running.
			ctrlThread = new EventThread(this);
			ctrlThread.start(); // Event Thread

			BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
			unpackThread = new UnpackDataThread(this);
			unpackThread.start(); // Unpack Data Thread

			try {
				Thread.sleep(100);
			} catch (InterruptedException e3) {
				e3.printStackTrace();
			}
			connected2 = true;
			connecting = false;
			connectResult = 2;

			setupThread = null;
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
			connectLock.unlock();
			return 0;
		} else {
			BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess="
					+ setupSucceeded);
			if (connectBroadcastThread != null) {
				connectBroadcastThread.quit();
				connectBroadcastThread = null;
			} else {
				BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
			}
			try {
				context2.unregisterReceiver(connectStateReceiver);
				connectReceiverRegistered = false;
			} catch (IllegalArgumentException e) {
				BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
			} catch (Exception e) {
				BluetoothLog.w("BluetoothCommManager",
						"--unknown Exception catched--32--");
			}
			
			connectFailed = true;
			connectResult = 0;
			if (setupThread != null) {
				// On failure the setup thread is interrupted only after ConnectOpenThread has run
				// or abortCondition has waited 10000 ms.
				ConnectOpenThread cot = new ConnectOpenThread(this);
				cot.start();
				abortCondition.block(10000);
				abortCondition.close();
				SetupConnectionThread thread_temp3 = setupThread;
				try {
					thread_temp3.interrupt();
				} catch (Exception e) {
					BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ e);
				}
				setupThread = null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {// wait for ending up thread
				e1.printStackTrace();
			}
			BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
			connectLock.unlock();
			// Just over 59000 ms of waiting means the 60000 ms connect wait ran out, which returns
			// -3 instead of -2.
			if(waitCost > 59000){
				return -3;
			}
			return -2;
		}
	}


    /**
     * Opens the bluetooth device, pairing it with the given pin code when needed.
     *
     * @param address
     *            bluetooth address eg.00:11:22:33:44:55
     * @param pin
     *            pin code eg."0000"
     * @param communicationCallback
     *            communication callback
     * @param mode
     *            MODE_MASTERSLAVE or MODE_DUPLEX
     *
     * @return 0 on success, -1 if the address is illegal, -2 if the connection failed,
     *         -3 if the mode is wrong or the connection timed out
     */
    @Override
    public synchronized int openDeviceWithSetpin(String address, String pin,
                                                 CommunicationCallBack communicationCallback, CommunicationMode mode) {
        // Every return below must release connectLock first, because the method returns from many
        // places instead of using a finally block.
        connectLock.lock();
        try {
        if (connected2) {
            // Already open: returns 0 at once, and the given address, pin, callback and mode are
            // not applied.
            connectLock.unlock();
            return 0;
        }
        else {
            BluetoothLog.w(TAG, "openDeviceWithSetpin(identifiers,pinCode,cb,mode)");
            BluetoothLog.w(TAG, "mac=" + address);
            // Only MODE_DUPLEX and MODE_MASTERSLAVE are accepted. Any other mode, including null,
            // returns -3 before any state is changed.
            if (mode == CommunicationMode.MODE_DUPLEX) {
                communicationMode = MODE_DUPLEX;
                BluetoothLog.w(TAG, "opening device--CommunicationMode=MODE_DUPLEX");
            } else if (mode == CommunicationMode.MODE_MASTERSLAVE) {
                communicationMode = MODE_MASTERSLAVE;
                BluetoothLog.w(TAG, "opening device--CommunicationMode=MODE_MASTERSLAVE");
            } else {
                BluetoothLog.w(TAG, "opening device--CommunicationMode error");
                connectLock.unlock();
                return -3;
            }
            opening = true;
            // If is scanning, stop it.
            CommunicationManagerBase.stopSearchDevices();

            connected = true;
            this.pinCode = pin;
            this.deviceAddress = address;
            callback = communicationCallback;
            this.pairRequested = false;
            this.nakCount = 0;
            this.retryCount = 0;
            this.bondState = -1;
            this.bondCancelled = false;
            pairCondition = new ConditionVariable();
            bondAttempts = 0;
            userBreak = false;
            // These static flags are reset on every open, which affects all instances.
            bondReceiverRegistered = false;
            pairing = false;
            stateLock = new ReentrantLock();
            bluetoothStarted = false;
            connectFailed = false;
            cancelled = false;
            reconnecting = false;
            pairState = -1;
            scanning = false;
            // A pending scan timeout is cancelled so it cannot fire while the device is being
            // opened.
            if (scanTimeoutTimer != null) {
                BluetoothLog.w(TAG, "cancel mScanTimeoutTimer--5");
                scanTimeoutTimer.cancel();
                scanTimeoutTimer = null;
            }

            // The frame parser state and both queues are reset together under frameLock, so
            // nothing left from an earlier session is decoded.
            synchronized (frameLock) {
                frameState = FrameState.STX;
                sendQueue.clear();
                receiveQueue.clear();
                currentFrame = new CommFrame();
                frameIndex = 0;
            }
            // An illegal address returns -1 before any receiver or thread is created, so nothing
            // needs undoing.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                BluetoothLog.e(TAG, "bluetooth device is not legal," + address);
                connectLock.unlock();
                return -1;
            }

            // defaultAdapter must be set before opening, or the adapter calls below throw
            // NullPointerException.
            adapter = defaultAdapter;

            BluetoothDevice bluetoothDevice = adapter
                    .getRemoteDevice(address);
            connectedDevice = bluetoothDevice;
            // The static copy keeps the last opened device reachable without an instance.
            connectedDevice2 = bluetoothDevice;

            if (!adapter.isEnabled()) {
                BluetoothLog.e(TAG, "Bluetooth is not open,opening now!");

                HandlerThread broadcastThreadBtOP = new HandlerThread("BluetoothOPThread");

                broadcastThreadBtOP.start();

                Handler broadcastHandlerBtOP = new Handler(
                        broadcastThreadBtOP.getLooper());

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                try {
                    // Delivering STATE_CHANGED on its own looper thread lets the receiver run
                    // while this thread blocks on enableCondition below.
                    context2.registerReceiver(adapterStateReceiver, new IntentFilter(
                            "android.bluetooth.adapter.action.STATE_CHANGED"),

                            null, broadcastHandlerBtOP);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BluetoothLog.e(TAG, "IllegalStateException--1-4-");
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();

                    return -2;
                } catch (Exception e) {
                    e.printStackTrace();
                    BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--11--");
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();
                    return -2;
                }

                // If enable() is refused, the receiver and thread just set up are undone before
                // returning -2.
                boolean ret = adapter.enable();

                if(!ret){
                    BluetoothLog.e(TAG, "Bluetooth is opening failed !");
                    try {
                        context2.unregisterReceiver(adapterStateReceiver);
                    } catch (IllegalArgumentException e1) {
                        BluetoothLog.w(TAG, "IllegalArgumentException");
                    } catch (Exception e1) {
                        BluetoothLog.w(TAG,"--unknown Exception catched--33--");
                    }
                    broadcastThreadBtOP.quit();
                    connectLock.unlock();
                    return -2;
                }

                // block returns when the condition opens or after 10000 ms, whichever comes first.
                // Success is judged by adapterEnabled, not by the return value, and the state
                // receiver is removed either way.
                enableCondition.block(10000);
                enableCondition.close();

                try {
                    context2.unregisterReceiver(adapterStateReceiver);
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w(TAG, "IllegalArgumentException");
                } catch (Exception e1) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--34--");
                }

                broadcastThreadBtOP.quit();

                if (!adapterEnabled) {
                    connectLock.unlock();
                    return -2;
                }
            }
            // An ongoing discovery is cancelled before connecting.
            if (adapter.isDiscovering()) {
                BluetoothLog.e(TAG, "is discovering, cancelDisCovery");
                adapter.cancelDiscovery();
            }

            broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
            broadcastThread.start();

            broadcastHandler = new Handler(broadcastThread.getLooper());

            IntentFilter bluetoothPairingRequest = new IntentFilter();

            bluetoothPairingRequest
                    .addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            bluetoothPairingRequest.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Pairing requests are ordered broadcasts, so the highest priority puts this receiver
            // ahead of other receivers.
            bluetoothPairingRequest.setPriority(Integer.MAX_VALUE);

            try {
                // The pairing receiver runs on broadcastThread so its events still arrive while
                // this thread blocks on pairCondition and connectCondition.
                context2.registerReceiver(pairingReceiver, bluetoothPairingRequest,null, broadcastHandler);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                BluetoothLog.e(TAG, "IllegalStateException--2-4-");
                broadcastThread.quit();
                connectLock.unlock();

                return -2;
            } catch (Exception e) {
                e.printStackTrace();
                BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--12--");
                broadcastThread.quit();
                connectLock.unlock();
                return -2;
            }

            receiverReady = false;

            BluetoothLog.w(TAG, "opendeviceWithsetpin()--ConnectStateReceiverRegistered="
                                            + BluetoothManager.connectReceiverRegistered);
            // connectStateReceiver and its flag are static and shared by all instances. The
            // receiver is unregistered first in case it is still registered, and
            // IllegalArgumentException here only means it was not.
            if (connectReceiverRegistered == false) {
                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e1) {
                    BluetoothLog.w(TAG, "Receiver not registered--9--");
                } catch (Exception e1) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--35--");
                }

                connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
                connectBroadcastThread.start();

                connectBroadcastHandler = new Handler(connectBroadcastThread.getLooper());

                IntentFilter connectFilter = new IntentFilter();
                connectFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                connectFilter.setPriority(Integer.MAX_VALUE);

                try {
                    context2.registerReceiver(connectStateReceiver,connectFilter, null, connectBroadcastHandler);
                } catch (IllegalStateException e1) {
                    e1.printStackTrace();
                    BluetoothLog.e(TAG, "IllegalStateException--3-4-");
                    // Undoes the pairing receiver and both broadcast threads set up so far before
                    // returning -2.
                    broadcastThread.quit();

                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
                    } catch (Exception e) {
                        BluetoothLog.w(TAG, "--unknown Exception catched--36--");
                    }

                    connectBroadcastThread.quit();
                    connectLock.unlock();

                    return -2;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    BluetoothLog.e(TAG,"registerReceiver-unknow Exception catched--14--");
                    broadcastThread.quit();

                    try {
                        context2.unregisterReceiver(pairingReceiver);
                    } catch (IllegalArgumentException e) {
                        BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-4");
                    } catch (Exception e) {
                        BluetoothLog.w(TAG, "--unknown Exception catched--36--");
                    }

                    connectBroadcastThread.quit();
                    connectLock.unlock();

                    return -2;
                }

                // The static flag is set only after registration succeeded, so a failed open
                // leaves it false.
                connectReceiverRegistered = true;
            }

            // Reset before the setup thread starts, so a value left from an earlier open cannot
            // count as success.
            setupSucceeded = false;
            setupThread = new SetupConnectionThread(this, bluetoothDevice);
            BluetoothLog.w(TAG, "opendevice()--cancelDiscovery");
            adapter.cancelDiscovery();
            BluetoothLog.w(TAG, "phone model=" + Build.MODEL);
            // needPair 0 skips pairing entirely and connects straight away.
            if (needPair == 0) // setting file indicate this phone can
            // not pair
            {
                BluetoothLog.w(TAG,"par file indicate this phone can not pair here.");
                setupThread.setDaemon(true);
                setupThread.start();
                connectResult = 1;
            } else {
                int bondState = bluetoothDevice.getBondState();

                // Any state other than BOND_NONE, including BOND_BONDING, skips createBond and
                // connects directly.
                if(bondState != BluetoothDevice.BOND_NONE){
                    bondedLastTime = true;
                    BluetoothLog.w(TAG, "bonded last time, connect directly");
                    setupThread.setDaemon(true);
                    setupThread.start();
                    connectResult = 1;
                }
                else{
                    bondedLastTime = false;

                    boolean c = false;
                    try {
                        Class<?> bluetoothDeviceClass = bluetoothDevice.getClass();

                        c = ClsUtils.createBond(bluetoothDeviceClass,
                                bluetoothDevice);

                        // A refused createBond is not fatal; the connection is still attempted
                        // without waiting for pairing.
                        if (!c) {
                            BluetoothLog.e(TAG, "ClsUtils.createBond fail.");

                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;

                        } else {
                            BluetoothLog.w(TAG, "opendevice()--wait pair");

                            // Waits up to 40000 ms for pairing; r is false when the wait ran out.
                            // pairCondition is then null until the next open.
                            boolean r = pairCondition.block(40000);

                            pairCondition.close();
                            pairCondition = null;

                            if (bluetoothDevice.getBondState() ==BluetoothDevice.BOND_BONDED) {
                                // bond success
                                setupThread.setDaemon(true);
                                setupThread.start();
                                connectResult = 1;
                            }
                            else {
                                BluetoothLog.d(TAG, "pairing="+pairing+",block ret="+r+",creabBondCount="+bondAttempts);
                                // Not pairing and the 40000 ms wait ran out: pairState 0 records
                                // the unconfirmed pairing, and the connection is still attempted.
                                if(!pairing && r==false ){
                                    pairState = 0;
                                    setupThread.setDaemon(true);
                                    setupThread.start();
                                    connectResult = 1;
                                }
                                else{

                                    // Reaching here means pairing is still in progress or the wait
                                    // was signalled. Either case gives up with -2 while fewer than
                                    // 6 bond attempts were made. With 6 or more attempts and no
                                    // pairing in progress, the else branch connects anyway.
                                    if(pairing || bondAttempts<6){
                                        broadcastThread.quit();
                                        try {
                                            context2.unregisterReceiver(pairingReceiver);
                                        } catch (IllegalArgumentException e) {
                                            BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
                                        } catch (Exception e) {
                                            BluetoothLog.w(
                                                    TAG,
                                                    "--unknown Exception catched--37--");
                                        }

                                        if(connectBroadcastThread!=null){
                                            connectBroadcastThread.quit();
                                            connectBroadcastThread = null;
                                        }
                                        else{
                                            BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                                        }

                                        try {
                                            context2.unregisterReceiver(connectStateReceiver);
                                            connectReceiverRegistered = false;
                                        } catch (IllegalArgumentException e1) {
                                            BluetoothLog.w(TAG,"Receiver not registered--133--");
                                        } catch (Exception e1) {
                                            BluetoothLog.w(TAG,"--unknown Exception catched--38--");
                                        }
                                        // connectResult 0 marks the failed open; the setup thread,
                                        // never started on this path, is cancelled and dropped.
                                        connectResult = 0;
                                        if(setupThread!=null){
                                            setupThread.cancel3();

                                            Thread thread_temp = setupThread;

                                            try{
                                                thread_temp.interrupt();
                                            } catch (Exception e1) {
                                                BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e1);
                                            }

                                            setupThread = null;
                                        }

                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        BluetoothLog.e(TAG, "opendevice--pair timeout or pinCode wrong");
                                        connectLock.unlock();
                                        return -2;

                                    }
                                    else{
                                        pairState=0;
                                        setupThread.setDaemon(true);
                                        setupThread.start();
                                        connectResult = 1;
                                    }

                                }

                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        BluetoothLog.e(TAG, "Exception e--ClsUtils.createBond fail.");
                        if (setupThread == null) {

                            BluetoothLog.e(TAG, "mSetupConnectionThread=null--4--");
                            broadcastThread.quit();

                            try {
                                context2.unregisterReceiver(pairingReceiver);
                            } catch (IllegalArgumentException e2) {
                                BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--10");
                            } catch (Exception e2) {
                                BluetoothLog.w(TAG,"--unknown Exception catched--37--");
                            }

                            if(connectBroadcastThread!=null){
                                connectBroadcastThread.quit();
                                connectBroadcastThread = null;
                            }else{
                                BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                            }

                            try {
                                context2.unregisterReceiver(connectStateReceiver);
                                connectReceiverRegistered = false;
                            } catch (IllegalArgumentException e2) {
                                BluetoothLog.w(TAG,"Receiver not registered--133--");
                            } catch (Exception e2) {
                                BluetoothLog.w(TAG,"--unknown Exception catched--38--");
                            }

                            connectResult = 0;

                            if(setupThread != null){
                                setupThread.cancel3();

                                Thread thread_temp = setupThread;

                                try{
                                    thread_temp.interrupt();
                                } catch (Exception e2) {
                                    BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e2);
                                }

                                setupThread = null;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e2) {
                                e2.printStackTrace();
                            }

                            BluetoothLog.e(TAG, "opendevice--mSetupConnectionThread=null,return -2");
                            connectLock.unlock();
                            return -2;
                        }
                        else{
                            // An exception from createBond still leads to a connection attempt,
                            // because setupThread was created above.
                            setupThread.setDaemon(true);
                            setupThread.start();
                            connectResult = 1;
                        }
                    }
                }
            }

            long t1 = System.currentTimeMillis();

            // Waits up to 60000 ms for the setup thread's outcome; setupSucceeded and userBreak
            // are read after the wait. t1 and t2 measure how long the wait took.
            connectCondition.block(60000);
            connectCondition.close();

            long t2 = System.currentTimeMillis();

            long span = t2-t1;
            connectWaiting = false;

            // The pairing receiver is no longer needed after the wait, on success or failure. The
            // connect-state receiver stays registered on success so ACL disconnects are still
            // seen.
            broadcastThread.quit();

            try {
                context2.unregisterReceiver(pairingReceiver);
            } catch (IllegalArgumentException e) {
                BluetoothLog.e(TAG,"unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--12");
            } catch (Exception e) {
                BluetoothLog.w(TAG, "--unknown Exception catched--39--");
            }

            if (setupSucceeded) {
                // BT setup connection success
                if (userBreak == false) {
                    BluetoothLog.e(TAG, "creat CtrlThread");
                    // The event and unpack threads are started before connected2 is set. The 100
                    // ms pause below comes before the open is reported as done.
                    ctrlThread = new EventThread(this);
                    ctrlThread.start();
                    BluetoothLog.e(TAG, "creat UnpackDataThread");
                    unpackThread = new UnpackDataThread(this);
                    unpackThread.start();

                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        // From here on, later calls return 0 at the connected2 check without
                        // reopening.
                        connected2 = true;
                        this.connecting = false;
                        connectResult = 2;
                        setupThread = null;
                        BluetoothLog.e(TAG, "connecting bluetooth success");
                    }

                } else {
                    BluetoothLog.e(TAG, "connecting bluetooth failed,beacuse user BreakOpenProcess--4");
                    // The user broke off the open during the wait, so the resources set up so far
                    // are released instead of starting the data threads.
                    closeResourceInner();
                    connectLock.unlock();
                    return -2;
                }

            } else
            {
                BluetoothLog.e(TAG, "mSetupConnectionSuccess=" + setupSucceeded);

                if(this.connectBroadcastThread!=null){
                    connectBroadcastThread.quit();
                    connectBroadcastThread = null;
                }
                else{
                    BluetoothLog.w(TAG, "broadcastThreadConnect=null");
                }

                try {
                    context2.unregisterReceiver(connectStateReceiver);
                    connectReceiverRegistered = false;
                } catch (IllegalArgumentException e) {
                    BluetoothLog.w(TAG,"Receiver not registered--133--");
                } catch (Exception e) {
                    BluetoothLog.w(TAG,"--unknown Exception catched--40--");
                }

                // Failure path: the connect-state receiver and its thread are removed, and
                // connectFailed is set.
                connectFailed = true;
                connectResult = 0;

                if(setupThread != null){
                    // ReinitThread is started, and up to 10000 ms are spent on abortCondition
                    // before the setup thread is interrupted and dropped.
                    ReinitThread dbgTH = new ReinitThread(this);
                    dbgTH.start();

                    abortCondition.block(10000);
                    abortCondition.close();

                    Thread thread_temp = setupThread;

                    try{
                        thread_temp.interrupt();
                    } catch (Exception e2) {
                        BluetoothLog.w(TAG,"Exception-1-thread_temp.interrupt Exception:"+e2);
                    }

                    setupThread = null;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                BluetoothLog.e(TAG, "connecting bluetooth failed");
                connectLock.unlock();
                // waited out the whole connect timeout
                if(span >59000 ){
                    return -3;
                }
                else{
                    return -2;
                }
            }
            connectLock.unlock();
            return 0;
        }
        } catch (RuntimeException re) {
            connectLock.unlock();
            throw re;
        }

    }


  /**
   * Opens a Bluetooth link to the given MAC address. It returns 0 on success or if already
   * connected, and -1 for a malformed address. It returns -3 for an unknown mode or when the 60 s
   * connect wait ran out, and -2 for every other failure. Every return path must unlock
   * connectLock first, because there is no finally block to do it.
   */
  @Override
  public synchronized int openDevice(String identifiers, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode mode)
  {

    this.connectLock.lock();
    if (this.connected2)
    {
      this.connectLock.unlock();
      return 0;
    }

    int tempResult = 0;


    BluetoothLog.w("BluetoothCommManager", "openDevice(identifiers,cb,mode)");
    BluetoothLog.w("BluetoothCommManager", "mac=" + identifiers);

    if (mode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX)
    {
      this.communicationMode = 1;
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_DUPLEX");
    }
    else if (mode == CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE)
    {
      this.communicationMode = 0;
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode=MODE_MASTERSLAVE");
    }
    else
    {
      BluetoothLog.w("BluetoothCommManager", "opening device--CommunicationMode error");
      this.connectLock.unlock();
      return -3;
    }

    // All per-attempt state is reset before the address is validated, so even a call rejected with
    // -1 clears the previous attempt's flags and queues.
    this.opening = true;
    stopSearchDevices();
    this.deviceAddress = identifiers;
    this.callback = cb;

    this.pairRequested = false;
    nakCount = 0;
    retryCount = 0;
    this.bondState = -1;
    this.bondCancelled = false;
    this.pairCondition = new ConditionVariable();
    this.bondAttempts = 0;
    this.userBreak = false;
    this.bondReceiverRegistered = false;
    this.pairing = false;
    this.stateLock = new ReentrantLock();
    this.bluetoothStarted = false;
    this.connectFailed = false;
    this.cancelled = false;
    this.reconnecting = false;
    this.pairState = -1;
    this.scanning = false;
    // Any pending scan timeout is cancelled so that it cannot fire while the device is being
    // opened.
    if (scanTimeoutTimer != null) {
      BluetoothLog.w("BluetoothCommManager","cancel mScanTimeoutTimer--6");
      scanTimeoutTimer.cancel();
      scanTimeoutTimer = null;
    }

    // The frame parser state and both queues are reset together under frameLock, so other holders
    // of the lock never see them half cleared.
    synchronized (this.frameLock)
    {
      this.frameState = FrameState.STX;
      this.sendQueue.clear();
      this.receiveQueue.clear();
      this.currentFrame = new CommFrame();
      this.frameIndex = 0;
    }
    if (!BluetoothAdapter.checkBluetoothAddress(identifiers))
    {
      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + identifiers);
      this.connectLock.unlock();
      return -1;
    }

    // defaultAdapter must already be set, because it is used without a null check.
    this.adapter = this.defaultAdapter;
    BluetoothDevice device = this.adapter.getRemoteDevice(identifiers);
    this.connectedDevice = device;
    this.connectedDevice2 = device;

    HandlerThread handlerThread;

    if(!adapter.isEnabled())
    {

      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");

      handlerThread = new HandlerThread("BluetoothOPThread");
      handlerThread.start();
      Handler tempHandler = new Handler(handlerThread.getLooper());

      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e2)
      {
        e2.printStackTrace();
      }

      try
      {
        // The STATE_CHANGED receiver is registered on its own handler thread before enable() is
        // called, so the state change cannot be missed. The thread is quit on every path out of
        // this block.
        context2.registerReceiver(adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"),null,tempHandler);
      }
      catch(IllegalStateException ee)
      {
        ee.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-5-");
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      catch(Exception ke)
      {
        ke.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--15--");
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      // enable() returning false means the request was refused outright. The receiver is removed
      // and -2 is returned.
      if (!this.adapter.enable())// is opening now
      {
        BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
        try
        {
          context2.unregisterReceiver(this.adapterStateReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
        }
        catch(Exception ke)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--41--");
        }
        handlerThread.quit();
        this.connectLock.unlock();
        return -2;
      }
      // The wait lasts at most 10 s. close() re-arms the condition for the next call.
      this.enableCondition.block(10000);//open time out,10s
      this.enableCondition.close();
      try
      {
        context2.unregisterReceiver(this.adapterStateReceiver);// if the opening is completed, or time out, unregister the receiver!
      }
      catch (IllegalArgumentException e)
      {
        BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
      }
      catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--42--");
      }
      handlerThread.quit();
      // adapterEnabled alone decides the outcome. A wait that timed out with the flag still unset
      // returns -2.
      if (!this.adapterEnabled)
      {
        this.connectLock.unlock();
        return -2;
      }
    }

    // An ongoing discovery is cancelled before connecting.
    if (this.adapter.isDiscovering())
    {
      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
      this.adapter.cancelDiscovery();
    }

    //try to register pairRequest broadcast
    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
    this.broadcastThread.start();
    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
    IntentFilter pairingFilter = new IntentFilter();
    pairingFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
    pairingFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");

    // Maximum priority lets this receiver handle PAIRING_REQUEST ahead of lower-priority
    // receivers.
    pairingFilter.setPriority(Integer.MAX_VALUE);
    try
    {
      context2.registerReceiver(this.pairingReceiver,pairingFilter,null,broadcastHandler);
    }
    catch(IllegalStateException ee)
    {
      ee.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-5-");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;
    }
    catch(Exception ke)
    {
      ke.printStackTrace();
      BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--16--");
      this.broadcastThread.quit();
      this.connectLock.unlock();
      return -2;

    }
    this.receiverReady = false;

    //	try to register Bluetooth Connect state Broadcast receiver
    BluetoothLog.w("BluetoothCommManager",	"opendevice()--ConnectStateReceiverRegistered="+this.connectReceiverRegistered);

    // connectStateReceiver and its flag are static, so they are shared by all instances.
    // Registration is skipped when another open already registered it. A stale registration is
    // removed first, and IllegalArgumentException is the expected result when none exists.
    if(!this.connectReceiverRegistered)
    {

      try{
        context2.unregisterReceiver(connectStateReceiver);
        this.connectReceiverRegistered = false;
      }catch(IllegalArgumentException i1e){
        BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--8--");
      }catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--43--");
      }


      this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
      this.connectBroadcastThread.start();
      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
      android.content.IntentFilter connectIntent = new android.content.IntentFilter();
      connectIntent.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
      connectIntent.setPriority(Integer.MAX_VALUE);

      try
      {
        // If this registration fails, the pairing receiver and both handler threads started above
        // are rolled back before returning -2.
        context2.registerReceiver(connectStateReceiver,connectIntent,null,this.connectBroadcastHandler);
      }
      catch(IllegalStateException ee)
      {
        ee.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-5-");
        this.broadcastThread.quit();
        try
        {
          context2.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
        }catch(Exception ke)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
        }
        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      catch(Exception ke)
      {
        ke.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--17--");
        this.broadcastThread.quit();
        try
        {
          context2.unregisterReceiver(this.pairingReceiver);
        }
        catch (IllegalArgumentException e)
        {
          BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-5");
        }catch(Exception ke1)
        {
          BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--44--");
        }
        this.connectBroadcastThread.quit();
        this.connectLock.unlock();
        return -2;

      }
      this.connectReceiverRegistered = true;
    }

    this.setupSucceeded = false;
    // The setup thread is created here but is started only in the branches below, each of which
    // sets connectResult to 1.
    this.setupThread = new SetupConnectionThread(this, device);
    BluetoothLog.w("BluetoothCommManager", "opendevice()--cancelDiscovery");

    this.adapter.cancelDiscovery();
    BluetoothLog.w("BluetoothCommManager", "phone model="+Build.MODEL);
    // needPair 0 skips pairing entirely and connects directly.
    if (this.needPair == 0)	{
      BluetoothLog.w("BluetoothCommManager","par file indicate this phone can not pair here.");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }
    else if ((device.getBondState() == BluetoothDevice.BOND_NONE))//no paired before
    {
      this.bondedLastTime = false;
      boolean createBondReturnFlag;
      try
      {
        createBondReturnFlag = ClsUtils.createBond(device.getClass(), device);
        if (!createBondReturnFlag)
        {
          BluetoothLog.e("BluetoothCommManager", "ClsUtils.createBond fail.");
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }
        else
        {
          BluetoothLog.w("BluetoothCommManager", "opendevice()--wait pair");
          boolean bondResult = pairCondition.block(40000);
          pairCondition.close();
          // pairCondition is dropped after the wait, and the next openDevice call creates a new
          // one.
          pairCondition = null;
          // Only the device's actual state decides this, not
          // whether the wait was signalled.
          if (device.getBondState() == BluetoothDevice.BOND_BONDED)
          {
            this.setupThread.setDaemon(true);
            this.setupThread.start();
            this.connectResult = 1;
          }
          else
          {

            BluetoothLog.d("BluetoothCommManager", "pairing=" + this.pairing+",block ret=" + bondResult + ",creabBondCount=" + this.bondAttempts);
            // Neither a pairing broadcast nor a signal arrived within 40 s, so the open goes ahead
            // without a bond and records pairState 0.
            if ((!this.pairing) && (!bondResult))
            {
              this.pairState = 0;
              this.setupThread.setDaemon(true);
              this.setupThread.start();
              this.connectResult = 1;
            }
            else
            {
              // While pairing is still in progress, or after fewer than 6 bond attempts, the open
              // is aborted with -2 and all receivers are torn down. Once 6 or more attempts have
              // passed without pairing, the connection is tried anyway in the else branch.
              if ((this.pairing) || (this.bondAttempts < 6))//wait failed
              {
                this.broadcastThread.quit();
                try
                {
                  context2.unregisterReceiver(this.pairingReceiver);
                }
                catch (IllegalArgumentException e)
                {
                  BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
                }catch(Exception ke)
                {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
                }
                if(this.connectBroadcastThread!=null){
                  this.connectBroadcastThread.quit();
                  this.connectBroadcastThread = null;
                }else{
                  BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                }
                try{
                  context2.unregisterReceiver(connectStateReceiver);
                  this.connectReceiverRegistered = false;
                }catch(IllegalArgumentException i1e2){
                  BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
                }catch(Exception ke)
                {
                  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
                }

                // Teardown order: receivers and threads are released first, then the setup thread
                // is cancelled and interrupted before returning -2.
                this.connectResult = 0;
                if(this.setupThread!=null){
                  this.setupThread.cancel3();
                  Thread thread_temp = this.setupThread;
                  try{
                    thread_temp.interrupt();
                  }catch(Exception ex)
                  {
                    BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
                  }
                  this.setupThread = null;
                }
                try
                {
                  Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                  e.printStackTrace();
                }
                BluetoothLog.e("BluetoothCommManager", "opendevice--pair timeout or pinCode wrong");
                this.connectLock.unlock();
                return -2;
              }
              else
              {
                this.pairState = 0;
                this.setupThread.setDaemon(true);
                this.setupThread.start();
                this.connectResult = 1;
              }
            }
          }
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        BluetoothLog.e("BluetoothCommManager", "Exception e--ClsUtils.createBond fail.");
        if(this.setupThread!=null)
        {
          this.setupThread.setDaemon(true);
          this.setupThread.start();
          this.connectResult = 1;
        }else{
          BluetoothLog.e("BluetoothCommManager", "mSetupConnectionThread=null--5--");
          this.broadcastThread.quit();
          try
          {
            context2.unregisterReceiver(this.pairingReceiver);
          }
          catch (IllegalArgumentException e)
          {
            BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--13");
          }catch(Exception ke)
          {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--45--");
          }

          if(this.connectBroadcastThread!=null){
            this.connectBroadcastThread.quit();
            this.connectBroadcastThread = null;
          }else{
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
          }
          try{
            context2.unregisterReceiver(connectStateReceiver);
            this.connectReceiverRegistered = false;
          }catch(IllegalArgumentException i1e){
            BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
          }catch(Exception ke)
          {
            BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--46--");
          }

          this.connectResult = 0;
          if(this.setupThread!=null){
            this.setupThread.cancel3();
            Thread thread_temp = this.setupThread;
            try{
              thread_temp.interrupt();
            }catch(Exception ex)
            {
              BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
            }
            this.setupThread = null;
          }
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
          BluetoothLog.e("BluetoothCommManager", "opendevice--mSetupConnectionThread=null,return -2");
          this.connectLock.unlock();
          return -2;
        }

      }
    }
    else
    {
      this.bondedLastTime = true;
      BluetoothLog.w("BluetoothCommManager", "bonded last time, connect directly");
      this.setupThread.setDaemon(true);
      this.setupThread.start();
      this.connectResult = 1;
    }
    long tempStartTime = System.currentTimeMillis();
    // Waits at most 60 s for the setup thread to finish.
    this.connectCondition.block(60000);//wait time to open device is 60s
    this.connectCondition.close();
    long tempEndTime = System.currentTimeMillis();
    long tempDiffTime = tempEndTime-tempStartTime;
    this.connectWaiting = false;
    // The pairing receiver is always removed after the connect wait. connectStateReceiver stays
    // registered on success so that ACL_DISCONNECTED is still delivered while connected.
    this.broadcastThread.quit();
    try
    {
      context2.unregisterReceiver(this.pairingReceiver);
    }
    catch (IllegalArgumentException e3)
    {
      BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--15");
    }catch(Exception ke)
    {
      BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--47--");
    }

    if (this.setupSucceeded)
    {
      // setupSucceeded can be true even though the user broke off the open during the wait. In
      // that case the resources are closed and -2 is returned.
      if(this.userBreak){
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed,beacuse user BreakOpenProcess--5");
        this.closeResourceInner();
        this.connectLock.unlock();
        return -2;
      }else{
        BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
        // connected2 is set only after both worker threads have been started.
        this.ctrlThread = new EventThread(this);
        this.ctrlThread.start();
        BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
        this.unpackThread = new UnpackDataThread(this);
        this.unpackThread.start();
        try
        {
          Thread.sleep(100);
        }
        catch (InterruptedException e1)
        {
          e1.printStackTrace();
        }
        this.connected2 = true;
        this.connecting = false;
        this.connectResult = 2;
        this.setupThread = null;
        BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
        this.connectLock.unlock();
        return 0;
      }
    }
    else
    {
      BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
      if(this.connectBroadcastThread!=null){
        this.connectBroadcastThread.quit();
        this.connectBroadcastThread = null;
      }else{
        BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
      }
      try{
        context2.unregisterReceiver(connectStateReceiver);
        this.connectReceiverRegistered = false;
      }catch(IllegalArgumentException i1e2){
        BluetoothLog.w("BluetoothCommManager",	"Receiver not registered--133--");
      }catch(Exception ke)
      {
        BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--48--");
      }


      // On failure a ReopenThread is started, and this method waits up to 10 s on abortCondition
      // before interrupting the setup thread.
      this.connectFailed = true;
      this.connectResult = 0;
      if(this.setupThread!=null)
      {
        new ReopenThread(this).start();
        this.abortCondition.block(10000);
        this.abortCondition.close();
        Thread thread_temp = this.setupThread;
        try{
          thread_temp.interrupt();
        }catch(Exception ex)
        {
          BluetoothLog.w("BluetoothCommManager","Exception-1-thread_temp.interrupt Exception:"+ex);
        }
        this.setupThread = null;
      }
    }
    try
    {
      Thread.sleep(100);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
    // The elapsed time tells a timeout apart from an early failure. A wait of 60 000 ms exceeds 59
    // 000 and returns -3, while a setup thread that gives up after 3 000 ms returns -2.
    if(tempDiffTime>59000){
      tempResult = -3;
    }else{
      tempResult = -2;
    }
    this.connectLock.unlock();

    return tempResult;
  }

	  /**
	   * Opens a link to the given MAC and returns 0 on success or if already connected, -1 for an
	   * invalid address, -3 if the connect wait ran past 59 s, and -2 for any other failure.
	   * connectLock is held from entry and released on every return path, so any new early return
	   * must unlock it too.
	   */
	  private synchronized int openDeviceForReconnect2(String mac)
	  {
	    this.connectLock.lock();
	    int result = 0;
	    if (this.connected2)
	    {
	      this.connectLock.unlock();
	      result = 0;
	      return result;
	    }
	    BluetoothLog.w("BluetoothCommManager", "openDeviceForReconnect(String identifiers)");
	    BluetoothLog.w("BluetoothCommManager", "mac=" + mac);
	    // Framing state is reset under frameLock so frame-handling code never sees a half-cleared
	    // queue or frame.
	    synchronized (this.frameLock)
	    {
	      this.frameState = FrameState.STX;
	      this.sendQueue.clear();
	      this.receiveQueue.clear();
	      this.currentFrame = new CommFrame();
	      this.frameIndex = 0;
	    }
	    this.bondState = -1;
	    this.bondCancelled = true;
	    bondReceiverRegistered = false;
	    this.stateLock = new ReentrantLock();
	    
	    bluetoothStarted = false;
	    
	    this.connectFailed = false;
	    this.cancelled = false;
	    
	    this.pairState = -1;
	    this.scanning = false;
	    
	    // The address is checked here because getRemoteDevice throws IllegalArgumentException for
	    // a malformed address.
	    if (!BluetoothAdapter.checkBluetoothAddress(mac))
	    {
	      BluetoothLog.e("BluetoothCommManager", "bluetooth device is not legal," + mac);
	      this.connectLock.unlock();
	      result = -1;
	      
	      return result;
	    }
	    this.adapter = this.defaultAdapter;
	    
	    final BluetoothDevice device = this.adapter.getRemoteDevice(mac);
	    connectedDevice2 = device;
	    if (!this.adapter.isEnabled())
	    {
	      BluetoothLog.e("BluetoothCommManager", "Bluetooth is not open,opening now!");
	      
	      // The state receiver runs on its own looper, so it can open enableCondition while this
	      // thread is blocked waiting on it.
	      HandlerThread broadcastThreadOpen = new HandlerThread("BluetoothOPThread");
	      broadcastThreadOpen.start();
	      Handler broadcastHandlerOpen = new Handler(broadcastThreadOpen.getLooper());
	      try{
	          Thread.sleep(200L);
	       }catch(InterruptedException e){
	         e.printStackTrace();
	       }
	       
	      try
		  {
	        // The receiver is registered before enable() is called, so a STATE_CHANGED broadcast
	        // sent right after enabling is not missed.
	        context2.registerReceiver(this.adapterStateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), null, broadcastHandlerOpen);
		  }catch(IllegalStateException e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--1-6-");
			  broadcastThreadOpen.quit();
				
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }catch(Exception e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--18--");
			  broadcastThreadOpen.quit();
				
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }
	      
	      if (!this.adapter.enable())
	      {
	      	BluetoothLog.e("BluetoothCommManager", "Bluetooth is opening failed !");
	      	try
			{
	      		context2.unregisterReceiver(this.adapterStateReceiver);
			}catch(IllegalArgumentException exp)
			{
				BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
			}catch(Exception exp)
			{
				BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--49--");
			}
	      	
	      	broadcastThreadOpen.quit();
	      	
	      	result = -2;
	      	this.connectLock.unlock();
	      	return result;
	      }
	      // Wait for the adapter state receiver to report the adapter as on.
	      this.enableCondition.block(10000L);
	      // The condition is closed again so the next open waits afresh and does not pass straight
	      // through.
	      this.enableCondition.close();
	      try
		  {
			  context2.unregisterReceiver(this.adapterStateReceiver);
		  }catch(IllegalArgumentException exp)
		  {
			  BluetoothLog.w("BluetoothCommManager", "IllegalArgumentException");
		  }catch(Exception exp)
		  {
			  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--50--");
		  }
	      
	      broadcastThreadOpen.quit();
	      // adapterEnabled is set by the state receiver. If it is still false after the 10 s wait,
	      // the open gives up with -2.
	      if (!this.adapterEnabled)
	      {
	      	result = -2;
	      	this.connectLock.unlock(); return result;
	      }
	    }
	    // Discovery is cancelled before connecting because an ongoing scan slows down a connection
	    // attempt.
	    if (this.adapter.isDiscovering())
	    {
	      BluetoothLog.e("BluetoothCommManager", "is discovering, cancelDisCovery");
	      this.adapter.cancelDiscovery();
	    }
	    this.broadcastThread = new HandlerThread("landirobertbluetoothmangerbroadcastthread");
	    this.broadcastThread.start();
	    this.broadcastHandler = new Handler(this.broadcastThread.getLooper());
	    
	    IntentFilter filterForPair = new IntentFilter();
	    filterForPair.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
	    // 2147483647 is Integer.MAX_VALUE, the highest priority, so this receiver sees the ordered
	    // PAIRING_REQUEST broadcast before lower-priority receivers.
	    filterForPair.setPriority(2147483647);
	    try
		{
	      context2.registerReceiver(this.pairingReceiver, filterForPair, null, this.broadcastHandler);
		}catch(IllegalStateException e)
		{
		  e.printStackTrace();
		  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--2-6-");
		  this.broadcastThread.quit();
			
		  this.connectLock.unlock();
		  result = -2;
		  return result;
		}catch(Exception e)
		{
		  e.printStackTrace();
		  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--19--");
		  this.broadcastThread.quit();
			
		  this.connectLock.unlock();
		  result = -2;
		  return result;
		}
	    
	    this.receiverReady=false;
	    
	    BluetoothLog.w("BluetoothCommManager", "opendeviceForReconnect()--ConnectStateReceiverRegistered=" + connectReceiverRegistered);

	    // ConnectReceiverRegistered is static, so only one ACL_DISCONNECTED registration is kept
	    // across instances. A stale registration is removed first, and the error raised when none
	    // exists is only logged.
	    if (!connectReceiverRegistered)
	    {
	      try
		  {
	        context2.unregisterReceiver(connectStateReceiver);
	        connectReceiverRegistered = false;
		  }catch(IllegalArgumentException e)
		  {
			  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--10--");
		  }catch(Exception e)
		  {
			  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--51--");
		  }
	      
	      this.connectBroadcastThread = new HandlerThread("landibluetoothmangerbroadcastthreadconnect");
	      this.connectBroadcastThread.start();
	      this.connectBroadcastHandler = new Handler(this.connectBroadcastThread.getLooper());
	      
	      IntentFilter filterForConnect = new IntentFilter();
	      filterForConnect.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
	      filterForConnect.setPriority(2147483647);
	      
	      try
		  {
	        context2.registerReceiver(connectStateReceiver, filterForConnect, null, this.connectBroadcastHandler);
		  }catch(IllegalStateException e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "IllegalStateException--3-6-");
			  this.broadcastThread.quit();
				
			  try
				{
				  context2.unregisterReceiver(pairingReceiver);
				} catch(IllegalArgumentException exp)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch(Exception e2)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
				}
			  
			  this.connectBroadcastThread.quit();
			    
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }catch(Exception e)
		  {
			  e.printStackTrace();
			  BluetoothLog.e("BluetoothCommManager", "registerReceiver-unknow Exception catched--20--");
			  this.broadcastThread.quit();
				
				try
				{
				  context2.unregisterReceiver(pairingReceiver);
				} catch(IllegalArgumentException exp)
				{
					BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--3-6");
				}catch(Exception e2)
				{
					BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--52--");
				}
			  
			  this.connectBroadcastThread.quit();
			    
			  this.connectLock.unlock();
			  result = -2;
			  return result;
		  }
	      
	      // The flag is set only after registration succeeded. Both failure branches above return
	      // with it still false.
	      connectReceiverRegistered = true;
	      
	    }
	    this.setupSucceeded = false;
	    
	    this.setupThread = new SetupConnectionThread(this, device);
	    // A daemon thread does not keep the process alive if the caller is left waiting.
	    this.setupThread.setDaemon(true);
	    this.setupThread.start();
	    
	    // connectResult is 1 while connecting, 2 after success and 0 after failure.
	    this.connectResult = 1;
	    
	    long t1 = System.currentTimeMillis();
	    // Waits up to 60 s for the setup thread to report. ConnectSuccessed is read only after
	    // this wait. The elapsed time t is used below to choose between -3 and -2.
	    this.connectCondition.block(60000L);
	    this.connectCondition.close();
	    long t2 = System.currentTimeMillis();
	    long t = t2 - t1;
	    
	    // The pairing receiver is needed only during the connect wait, so it is removed on both
	    // the success and the failure path.
	    this.broadcastThread.quit();
	    
		try
		{
		  context2.unregisterReceiver(pairingReceiver);
		} catch(IllegalArgumentException exp)
		{
			BluetoothLog.e("BluetoothCommManager", "unregisterReceiver(bluetoothPairingRequest)--IllegalArgumentException--16");
		}catch(Exception e2)
		{
			BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--53--");
		}
	    
	    if (this.setupSucceeded)
	    {
	      BluetoothLog.e("BluetoothCommManager", "creat CtrlThread");
	      // The control and unpack threads are started and given 100 ms before connected2 is set,
	      // so callers that see connected2 already have running I/O threads.
	      this.ctrlThread = new EventThread(this);
	      this.ctrlThread.start();
	      BluetoothLog.e("BluetoothCommManager", "creat UnpackDataThread");
	      this.unpackThread = new UnpackDataThread(this);
	      this.unpackThread.start();
	      try
	      {
	      	Thread.sleep(100L);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }
	      
	      this.connected2 = true;
	      this.connecting = false;
	      this.setupThread = null;
	      BluetoothLog.e("BluetoothCommManager", "connecting bluetooth success");
	      this.connectResult = 2;
	      this.connectLock.unlock();
	      result = 0;
	      
	      return result;
	    }
	    BluetoothLog.e("BluetoothCommManager", "mSetupConnectionSuccess=" + this.setupSucceeded);
	    // On failure the ACL receiver and its thread are torn down and the flag is cleared, so the
	    // next open registers them again.
	    if (this.connectBroadcastThread != null)
	    {
	      this.connectBroadcastThread.quit();
	      this.connectBroadcastThread = null;
	    }
	    else
	    {
	      BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
	    }
	   
  	    try
		{
          context2.unregisterReceiver(connectStateReceiver);
          connectReceiverRegistered = false;
		}catch(IllegalArgumentException e)
		{
		  BluetoothLog.w("BluetoothCommManager", "Receiver not registered--133--");
		}catch(Exception e)
		{
		  BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--54--");
		}
  	  
	    this.connectFailed = true;
	    this.connectResult = 0;
	    // If setupThread is still set, a RestartThread is run and waited on for up to 10 s before
	    // the setup thread is interrupted and dropped.
	    if (this.setupThread != null)
	    {
	  	  RestartThread restartConnect = new RestartThread(this);
	  	  restartConnect.start();
	  	  this.abortCondition.block(10000L);
	  	  this.abortCondition.close();
	  	  
	  	  SetupConnectionThread thread_temp=this.setupThread;
	  	  try
	  	  { 
	  		  thread_temp.interrupt();
	  	  }catch(Exception exp)
	  	  {
	  		  BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:" + exp);
	  	  }
	  	  
	      this.setupThread = null;
	    }
	    BluetoothLog.e("BluetoothCommManager", "connecting bluetooth failed");
	    this.connectLock.unlock();
	    // A wait close to the full 60 s timeout is reported as a pairing timeout.
	    if (t > 59000L)
	    {
	      result = -3;
	      return result;
	    }
	    result = -2;
	    return result;
	  }


	  @Override
	public void downLoad(String filePath, DownloadCallback dlCB)
	  {
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad(path, dlCB) begin");
	    this.downloadCallback2 = dlCB;
	    this.downloadAborted = false;
	    if (!this.connected2)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new AltDownloadErrorNotifier6(this).start();
	      return;
	    }
	    // This path leaves the shared state untouched because the download already running owns
	    // it.
	    if (this.downloading)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is downloading state,you cann't download again");
	      new AltDownloadErrorNotifier7(this).start();
	      return;
	    }
	    // A new condition is made for each download so an open left over from a previous run
	    // cannot release this wait.
	    this.downloadCondition = new ConditionVariable();
	    this.downloadCallback = dlCB;
	    this.downloading = true;
	    this.downloadState = DownloadState.DOWNLOAD_START;
	    this.idle = false;
	    this.awaitingSend = false;
	    this.ackCount = 0;
	    for (int i = 0; i < this.downloadBuffer.length; i++) {
	      this.downloadBuffer[i] = 0;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath);
	    if (!this.abroadVersion)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "bAbroadVersion=false,old protocal");
	      downloadFromPath(filePath, dlCB);
	      return;
	    }
	    // Send 0x80 to the device; its answer decides between the new and the old protocol.
	    this.sendBuffer.clear();
	    
	    this.sendBuffer.add(Byte.valueOf((byte)0x80));
	    
	    this.awaitingSend = false;
	    this.idle = true;
	    this.ackCount = 0;
	    // The buffer is cleared so bytes left from an earlier reply are not read as the answer to
	    // this probe.
	    for (int i = 0; i < this.downloadBuffer.length; i++) {
	      this.downloadBuffer[i] = 0;
	    }
	    // The send of the probe is limited to 2 s, and a negative result aborts the download.
	    int result = exchangeDataInternal(this.sendBuffer, 2000L);
	    if (result < 0)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new DownloadErrorNotifier3a(this).start();
	      return;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
	    // Waits up to 10 s for the reply. downloadState, ackCount and downloadBuffer are read only
	    // after this wait.
	    this.downloadCondition.block(10000L);
	    this.downloadCondition.close();
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + this.downloadState);
	    if (this.downloadState == DownloadState.DOWNLOAD_RECEIVE) {
	      // At least two reply bytes are needed before downloadBuffer[0] and [1] are read.
	      if (this.ackCount >= 2)
	      {
	        byte tmprcv1 = this.downloadBuffer[0];
	        byte tmprcv2 = this.downloadBuffer[1];
	        if ((tmprcv1 != (byte) 0x80) && (tmprcv2 != 0x1))
	        {
	          BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "(tmprcv1!=0x80)&&(tmprcv2!=0x01)");
	          this.sendBuffer.clear();
	          this.downloading = false;
	          this.awaitingSend = false;
	          this.ackCount = 0;
	          this.idle = true;
	          this.downloadState = DownloadState.DOWNLOAD_END;
	          new DownloadErrorNotifier3e(this).start();
	          return;
	        }
	        downloadFile(filePath, dlCB);
	      }
	      else
	      {
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "downloadRcvLen==0");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3d(this).start();
	      }
	    }
	    else {
	      // The state ordinal is mapped through downloadStateSwitchMap. Case 5 falls back to the
	      // old protocol, and every other state ends the download with an error.
	      switch (downloadStateSwitchMap()[this.downloadState.ordinal()])
	      {
	      case 5: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "old protocal");
	        downloadFromPath(filePath, dlCB);
	        break;
	      case 6: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3b(this).start();
	        break;
	      default: 
	        BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
	        this.sendBuffer.clear();
	        this.downloading = false;
	        this.awaitingSend = false;
	        this.ackCount = 0;
	        this.idle = true;
	        this.downloadState = DownloadState.DOWNLOAD_END;
	        new DownloadErrorNotifier3c(this).start();
	      }
	      return;
	    }
	  }


	  public void downLoad(String filePath, DownloadCallback dlCB, String Hardcfg)
	  {
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad(path, dlCB, hardcfg) begin");
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "filePath=" + filePath + ",hardcfg=" + Hardcfg);
	    this.downloadCallback2 = dlCB;
	    this.downloadAborted = false;
	    
	    if (!this.connected2)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "Device is not open");
	      this.sendBuffer.clear();
	      this.downloading = false;
	      this.awaitingSend = false;
	      this.ackCount = 0;
	      this.idle = true;
	      this.downloadState = DownloadState.DOWNLOAD_END;
	      new AltDownloadErrorNotifier6b(this).start();
	      return;
	    }
	    if (this.downloading)
	    {
	      BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "is downloading state,you cann't download again");
	      new AltDownloadErrorNotifier7b(this).start();
	      return;
	    }
	    this.downloadCondition = new ConditionVariable();
	    this.downloadCallback = dlCB;
	    this.downloading = true;
	    if (!this.abroadVersion)
	    {
	      BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "bAbroadVersion=false,old protocal");
	      
	      String path = filePath;
	      String hardcfg = Hardcfg;
	      DownloadCallback dlCB2 = dlCB;

			BluetoothLog.w("BluetoothCommManager",
					Util.getMethodLine() + "filePath=" + path + ",hardcfg=" + hardcfg);

			// downloadMode is reset on every call so an earlier NLP file does not carry over its
			// mode.
			downloadMode = 0;
			this.downloadCallback2 = dlCB2;
			this.downloadCallback = dlCB2;

			// The suffix check is case-sensitive. Only "NLP" and "nlp" select mode 1, and a name
			// such as "x.Nlp" stays in mode 0.
			if (path.endsWith("NLP") || path.endsWith("nlp"))
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "newLand download--0");
				downloadMode = 1;
			}

			byte[] fileData = readFileBytes(path);
			int dataLen = fileData.length;
			
			// A one-byte result is an error code instead of file data.
			if(dataLen == 1)
			{
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downLoad FileNotFoundException");
				// Codes 1 and 2 each start their own notifier. Any other code returns without
				// notifying.
				switch(fileData[0])
				{
				case 1:
					new DownloadErrorMinus4AltThread(this).start();
					return;
				case 2:
					new DownloadErrorMinus5AltThread(this).start();
					break;
				default:
					break;
				}
				return;
			}
			// Files shorter than 16 bytes are rejected before buildPackedFile sees them.
			if(dataLen<16)
			{
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "fileLen<16, no surport this file");
				new DownloadErrorMinus1LateThread(this).start();
				return;
			}
			
			byte[] DataToDownload;
			DataToDownload = buildPackedFile(fileData,hardcfg);
			
			// A single byte 1 from buildPackedFile means no part of the file matched hardcfg.
			if(DataToDownload.length == 1 && DataToDownload[0] == 1)
			{
				BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "NOT_FIND_MATCH_FILE");
				//cannot find match file
				new DownloadErrorMinus18Thread(this).start();
				return;
			}
			
			download(DataToDownload, dlCB2);
			return;
	    }
	    BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "no support");
	    this.downloading = false;
	    new DownloadErrorMinus1LateThread(this).start();
	  }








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

		downloadCallback2 = callback;
		// A download needs an open device. Every failure path resets the transfer flags and
		// reports through a newly started notifier instead of returning a code. This path sets
		// only downloadCallback2.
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

		// From here on the transfer flags mark a download in progress. Every exit below must reset
		// them to the idle values.
		downloadCallback = callback;
		downloading = true;
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		awaitingSend = false;
		ackCount = 0;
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
			// The buffer is sized from available(), and a read shorter than that is rejected below
			// rather than retried.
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

		byte[] fileTypeData = new byte[16];
		for(int i = 0; i<16; i++) {
			fileTypeData[i] = data[i];
		}
		try {
			String fileTypeString = new String(fileTypeData, new String("UTF-8"));
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "fileTypeString="+fileTypeString);
			// The marker may appear anywhere in the first 16 bytes.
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
			e1.printStackTrace();
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "UnsupportedEncodingException");

		}


		// clearBufferFirst is reset only when this step fails. After a successful clear it stays
		// set for later downloads.
		if(clearBufferFirst == true) {
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()+ "clear device buffer");
			/* downLoad clear device's buf */
			/* send {0x30,0x43} and wait receive or timeout */
			sendBuffer.clear();
			sendBuffer.add((byte) 0x30);
			sendBuffer.add((byte) 0x43);
			// ackCount is reset and the reply buffer zeroed before each handshake, so leftover
			// bytes from an earlier step cannot pass the reply check.
			ackCount = 0;
			for(int i=0; i<downloadBuffer.length; i++)
				downloadBuffer[i] = 0;
			awaitingSend = false;
			idle = true;
			// A negative return means the request was not sent. The reply arrives separately,
			// through downloadCondition and downloadBuffer.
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
			// block() returns when the receive side opens the condition or after 10 s. close()
			// re-arms it, so the next step cannot pass on this step's signal.
			downloadCondition.block(10*1000);
			downloadCondition.close();
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownLoadCondition close");
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "mDownloadState="+downloadState);
			// Only DOWNLOAD_RECEIVE means a reply is in downloadBuffer. Any other state, including
			// one left unchanged by a timeout, fails this step.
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
					DownloadErrorDispatcher clearBufferTimeoutNotifier = new DownloadErrorDispatcher(this);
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
					DownloadErrorRelay downloadDispatcherPlaceholder = new DownloadErrorRelay(this);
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
			// The device confirms the buffer clear with {0x30,0x05}.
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
		short cac_uns_CRC16 = crc16.getCrc(data);
		// The CRC over the whole file is split into high and low bytes for the 0x70 request. The
		// device echoes its stored CRC in the same order, and the two are compared byte by byte.
		byte cac_uns_CRC16_low = (byte) (cac_uns_CRC16);
		byte cac_uns_CRC16_hi = (byte) (cac_uns_CRC16>>8);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "cac_uns_CRC16_hi="+(cac_uns_CRC16_hi&0xFF)+",cac_uns_CRC16_low="+(cac_uns_CRC16_low&0xFF)+",cac_uns_CRC16="+(cac_uns_CRC16&0xFFFF));

		/* downLoad pack packets */
		int halffile_size = 4096;

		// Number of 4096-byte frames, rounded up. For example, a 10000-byte file gives
		// (10000+4095)/4096 = 3 frames, and the last frame holds 1808 bytes.
		int tatalFrame = (size + halffile_size - 1)/halffile_size;

		byte data2[] = new byte[20];
		data2[0] = 0x70;
		data2[1] = cac_uns_CRC16_hi ;
		data2[2] = cac_uns_CRC16_low;
		// The file length goes out big-endian in bytes 3..6. For example, size 0x00012345 is sent
		// as 0x00,0x01,0x23,0x45. Only these 7 of the 20 bytes are sent.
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
		int tmprcv = downloadBuffer[0];
		// The device must answer the 0x70 request with 0x70 as its first byte.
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

		// The device's last frame number is big-endian in reply bytes 3..4. The masks strip the
		// sign extension of Java bytes, so 0x01,0xF4 gives 500 rather than a negative value.
		int rcv_lastframeno = (((int)downloadBuffer[3]<<8)&0xFF00) + ((int)downloadBuffer[4]&0xFF);
		int rcv_lastFrameno = rcv_lastframeno;
		// 0xffff is read as 0, so a resume starts from the first frame.
		if(rcv_lastFrameno == 0xffff)
			rcv_lastFrameno = 0;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "rcv_CRC16_hi = "+rcv_CRC16_hi+",rcv_CRC16_low="+rcv_CRC16_low+",rcvFrameno="+rcv_lastFrameno);
		// same CRC on the device: resume after the last frame it received
		boolean needReSend = false;
		// Matching CRCs mean the device holds this same file, so frames below rcv_lastFrameno are
		// skipped. Any mismatch resends every frame.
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
		// The device confirms the transmit request by echoing {0x06,0x42}.
		if((downloadBuffer[0] != 0x06) || (downloadBuffer[1] != 0x42)) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "hand shake failed,downloadRcvData[0]!=0x06||downloadRcvData[1]!=B");

			sendBuffer.clear();
			downloading = false;
			awaitingSend = false;
			ackCount = 0;
			idle = true;
			downloadState = DownloadState.DOWNLOAD_END;


			DownloadErrorMinus3Thread downloadErrorHandshakeThread = new DownloadErrorMinus3Thread(this);
			downloadErrorHandshakeThread.start();
			return;

		}




		try {
			// There is a 100 ms pause between the handshake and the first data packet. An
			// interrupt ends the download.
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

		byte sendData[] = new byte[1024];
		// Room for the 4-byte header plus one 1024-byte packet.
		byte frame[] = new byte[1028];
		int ikl;

		int sendLen = 0;		// bytes of the file consumed so far
		int sendLeft = size;

		for(ikl = 0; ikl < tatalFrame; ikl++) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "totalFrame="+tatalFrame+",rcvFrameno="+rcv_lastFrameno+",i="+ikl);
			// Each 4096-byte frame is sent as four packets of up to 1024 bytes. h is the offset
			// inside the frame, so h == 3072 is the fourth packet.
			for(h = 0; h < halffile_size; h += 1024) {
				// The abort flag is checked before every packet, so an abort takes effect within
				// one packet. The flag is cleared before returning so the next download does not
				// stop at once.
				if(downloadAborted == true){
					int ret2;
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
				// Only the final chunk of the file can be shorter than 1024 bytes. After the file
				// is used up, sendLeft is 0 and chunkLen is 0.
				if(sendLeft > 1024) {
					chunkLen = 1024;
				}else {
					chunkLen = sendLeft;
				}
				BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "h=0"+",sendLen="+sendLen+",sendLeft="+sendLeft);
				int k;
				for(k=0;k<chunkLen;k++) {
					// The chunk is copied and sendLen advanced even for frames that are skipped.
					// Without this, a resumed download would send bytes from the wrong file
					// offset.
					sendData[k] = data[k+sendLen];
				}
				int realsize = k;
				sendLen += realsize;
				sendLeft = size - sendLen;
				// frames the device already has are skipped when resuming
				if(realsize > 0 && (needReSend || ikl >= rcv_lastFrameno))
				{

					// Bytes 0..1 of the packet header carry the frame number big-endian. For
					// example, frame 300 gives 0x01,0x2C. Byte 3 is always 0.
					frame[0] = (byte) (ikl /256);
					frame[1] = (byte) (ikl%256);
					if((h == 3072 )|| (realsize<1024) || (sendLeft <= 0)) {
						frame[2] = (byte)0x80;		// last packet of the frame
					}else {
						frame[2] = 0x00;
					}
					frame[3] = 0;
					BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "sendData[2]="+frame[2]+",sendData[3]="+frame[3]+",realsize="+realsize);
					System.arraycopy(sendData, 0, frame, 4, realsize);

					sendBuffer.clear();

					for(int i = 0 ; i<realsize+4 ; i++){
						sendBuffer.add(frame[i]);
					}
					// Data packets are sent with awaitingSend set and idle cleared, and they must
					// end in DOWNLOAD_SEND_OK. Handshake steps clear awaitingSend, set idle and
					// expect DOWNLOAD_RECEIVE instead.
					awaitingSend = true;
					idle = false;
					// Each packet gets a 1 s send timeout, while the wait for its acknowledgement
					// below allows 10 s.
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
							DownloadErrorMinus100ReportThread downloadErrorMinus100ReportThread = new DownloadErrorMinus100ReportThread(this);
							downloadErrorMinus100ReportThread.start();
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
						// There is a 30 ms pause after each acknowledged packet. An interrupt here
						// ends the download with an error.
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
			// Progress is reported only for frames actually sent. The frame fields are set before
			// the reporting thread is started.
			if(needReSend || ikl >= rcv_lastFrameno)
			{

				currentFrame2 = ikl;
				totalFrames = tatalFrame;

				DownloadProgressCurrentThread downloadProgressCurrentThread = new DownloadProgressCurrentThread(this);

				downloadProgressCurrentThread.start();
			}
		}

		if(ikl == tatalFrame) {
			/* BEGIN last frame receive */



			sendBuffer.clear();

			for(int i = 0 ; i<endFrame.length ; i++){
				sendBuffer.add( endFrame[i]);
			}
			ackCount = 0;
			for(int i=0; i<downloadBuffer.length; i++)
				downloadBuffer[i] = 0;
			awaitingSend = false;
			idle = true;

			// The final wait grows with file size: 6000 ms plus 0.04 ms per byte. For example, a
			// 100000-byte file allows 6000 + 4000 = 10000 ms, and the block below waits 5 ms
			// longer.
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
			// Success requires the reply {0x60,0x05} to the end frame {0x60,0x55,0x55,0x55,0x55}.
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
				// Resources are closed only after a successful download. Every failure path leaves
				// them open.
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
			DownloadErrorMinus3Thread downloadIncompleteThread = new DownloadErrorMinus3Thread(this);
			downloadIncompleteThread.start();
			return;


		}

	}







	/**
	 * Reads a whole file and passes its bytes to download(). filePath must not be null, because
	 * endsWith is called on it. Only the exact suffixes "NLP" and "nlp" select mode 1; other
	 * letter cases leave mode 0.
	 */
	private void downloadFromPath(String filePath, DownloadCallback callback) {
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "filePath="+filePath);


		downloadMode = 0;
		downloadCallback2 = callback;
		downloadCallback = callback;
		if(filePath.endsWith("NLP") ||filePath.endsWith("nlp")){
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "newLand download--0");
			downloadMode = 1;
		}

		byte readData[] = readFileBytes(filePath);

		int readLen = readData.length;
		// A one-byte result is taken as an error code. 0x01 and 0x02 start different notifiers,
		// and any other value returns without notifying.
		if(readLen == 1) {
			BluetoothLog.w("BluetoothCommManager", Util.getMethodLine()+ "downLoad FileNotFoundException");
			switch(readData[0]){
			case 0x01:
				new DownloadErrorMinus4AltThread(this).start();
				return;
			case 0x02:
				new DownloadErrorMinus5AltThread(this).start();
				break;
			default:
				break;
			}

			return;
		}
		else if(readLen < 16) {
			BluetoothLog.e("BluetoothCommManager", Util.getMethodLine()+ "fileLen<16, no surport this file");

			DownloadErrorMinus1Thread2 downloadErrorMinus1Thread2Placeholder = new DownloadErrorMinus1Thread2(this);
			downloadErrorMinus1Thread2Placeholder.start();
			return;

		}
		download(readData, callback);
	}
;


    // Downloads a single file, or a UNS package holding several files, to the device.
    private void download(final byte[] rawFileData, DownloadCallback downloadCallback2) {
        // Flow: check the link, classify the data by its 16-byte header, send a 0x70 start frame
        // carrying a CRC, wait for the reply, send each file through downloadData, then send
        // endFrame and wait again. Every failure resets the same set of fields and sets
        // DOWNLOAD_END before returning.
        int fileType = -1;
        final int fileTypePara = 2;
        final int fileTypeUns = 3;
        // downloadCallback2 is stored before the connection check, but downloadCallback is set
        // only once the link is up.
        this.downloadCallback2 = downloadCallback2;

        if (!connected2) {
            BluetoothLog.e("BluetoothCommManager",Util.getMethodLine() + " Device is not open");
            sendBuffer.clear();
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            new DownloadErrorMinus6Thread(this).start();
            return;
        }

        this.downloadCallback = downloadCallback2;
        downloading = true;
        downloadState = DownloadState.DOWNLOAD_START;
        idle = false;
        awaitingSend = false;
        ackCount = 0;
        // Cleared at the start of every download so no bytes from an earlier run remain.
        for (int i = 0; i < downloadBuffer.length; i++) {
            downloadBuffer[i] = 0x0;
        }

        int length = rawFileData.length;
        final byte[] typeBytes = new byte[0x10];
        int fileNum =0;

        // Mode 0 reads the type from the file header. Mode 1 uses the fixed type 0x32, skipping
        // both the header check and the 16-byte minimum, and always takes the single-file path.
        if (downloadMode == 0) {
            // The header copy below reads bytes 0..15, so anything shorter is rejected first.
            if (length < typeBytes.length) {
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"file too short, length="+length);
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus1AltThread(this).start();
                return;
            }
            for(int i=0; i<16; i++)
                typeBytes[i] = rawFileData[i];
            try {
                String typeStr;
                typeStr = new String(typeBytes, new String("UTF-8"));
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileTypeString="+typeStr);
                // Each test is a substring match tried in this order, so the first keyword found
                // wins. A header holding both "USER" and "PAR" is USER; "GM" is tried last.
                if(typeStr.contains("CTRL")){
                    fileType = 0;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is CTRL file");
                }
                else if (typeStr.contains("USER")) {
                    fileType = 1;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is USER file");
                }
                else if (typeStr.contains("PAR")) {
                    fileType = 2;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is PARA file");
                }
                else if (typeStr.contains("LANDI-UNS")) {
                    fileType = 3;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is UNS file");
                }
                else if (typeStr.contains("FONT")) {
                    fileType = 4;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is FONT file");
                }
                else if (typeStr.contains("USCFG")) {
                    fileType = 5;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is USCFG file");
                }
                else if (typeStr.contains("DBCFG")) {
                    fileType = 6;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is DBCFG file");
                }
                else if (typeStr.contains("PMPT")) {
                    fileType = 7;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is PROMPT file");
                }
                else if (typeStr.contains("BTFW")) {
                    fileType = 8;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is BTFW file");
                }
                else if (typeStr.contains("GM")) {
                    fileType = 9;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"file is GM file");
                }
                else {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"no surport type");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus1AltThread(this).start();
                    return;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"download:UnsupportedEncodingException");
            }
        }
        else if(downloadMode == 1)
            fileType = 0x32;
        int fileOffSet = 0;
        int BlockFileLen = 0;
        // number of files downloaded successfully
        int fileIndex = 0;

        if(fileType == fileTypeUns){
            // A UNS package stays suspended through its multi-file send; only the single-file path
            // clears this flag.
            downloadSuspended = true;
            int fileNumLeft = 0;
            int fileNumHigh = 0;   //one hex is 16
            int uns_CRC16_low = 0;
            int uns_CRC16_hi = 0;
            int cac_uns_CRC16_low = 0;
            int cac_uns_CRC16_hi = 0;
            int cac_uns_CRC16 = 0;
            CRC16 crc_16 = null;
            int currentout = 0;

            // A UNS header needs bytes 16..17 for the stored CRC and 18..19 for the file count.
            if (length < 20) {
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"uns header too short, length="+length);
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus13Thread(this).start();
                return;
            }

            // Kept as sign-extended bytes. The computed CRC bytes are sign-extended the same way
            // at 213, so the comparison at 218 matches.
            uns_CRC16_low = (int)rawFileData[16];
            uns_CRC16_hi = (int)rawFileData[17];

            // The count is little-endian: byte 18 is low, byte 19 is high. The mask drops sign
            // extension, e.g. bytes 0x05, 0xFF give 0xFF05 = 65285, not a negative number.
            fileNumHigh = (int)(rawFileData[19] << 8)&(0xff<<8);
            fileNumLeft = (int)(rawFileData[18])&(0xff);
            fileNum = fileNumHigh + fileNumLeft;
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"rawFileData[16]="+ rawFileData[16]+",rawFileData[17]="+ rawFileData[17]+
                    ",rawFileData[18]="+ rawFileData[18]+",rawFileData[19]="+ rawFileData[19]);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"((int)rawFileData[18])&0xff="+ (((int)rawFileData[18])&0xff));
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileNum="+ fileNum);

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"uns_CRC16_hi="+ uns_CRC16_hi+",uns_CRC16_low="+ uns_CRC16_low);

            // The CRC covers everything from the count field at byte 18 to the end; the type and
            // CRC fields are excluded. For a 1000-byte package that is 982 bytes.
            byte[] unsData = new byte[length - 18];
            for( currentout = 18;currentout < length; currentout++)
                unsData[currentout-18] = rawFileData[currentout];
            crc_16 = new CRC16();
            short cac_uns_CRC16_temp = crc_16.getCrc(unsData);
            cac_uns_CRC16 = cac_uns_CRC16_temp&0xffff;
            cac_uns_CRC16_low = (byte) cac_uns_CRC16_temp;
            cac_uns_CRC16_hi = (byte) (cac_uns_CRC16_temp >> 8);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"cac_uns_CRC16_hi="+ (cac_uns_CRC16_hi&0xff)+",cac_uns_CRC16_low="
                    + (cac_uns_CRC16_low&0xff)+",cac_uns_CRC16="+cac_uns_CRC16);

            if(cac_uns_CRC16_low != uns_CRC16_low || cac_uns_CRC16_hi != uns_CRC16_hi){
                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"uns CRC wrong");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus13Thread(this).start();
                return;
            }
            // This first pass only validates the entry table and sums the frame count of every
            // file into downloadProgress. Nothing is sent yet.
            downloadProgress = 0;
            downloadFileType = 0;
            int file_k = 0;
            for(file_k = 0; file_k < fileNum; file_k++){

                // The entry table starts at byte 128, 32 bytes per entry. Entry k reads bytes
                // 128+32k .. 135+32k, so entry 0 needs a package of at least 136 bytes.
                if (135 + file_k*32 >= length) {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",uns entry out of range");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus2Thread(this).start();
                    return;
                }
                // Bytes 0..3 of an entry are a little-endian offset. Each byte is masked after
                // shifting to remove sign extension, e.g. 00 10 00 00 gives 0x1000 = 4096. A top
                // byte of 0x80 or more makes the value negative, which the check below rejects.
                fileOffSet = (rawFileData[131+file_k*32] << 8 << 8 << 8&(0xff<<24))
                        + (rawFileData[130+file_k*32] << 8 << 8&(0xff<<16))
                        + (rawFileData[129+file_k*32] << 8&(0xff<<8))
                        + (rawFileData[128+file_k*32]&0xff);
                // Bytes 4..7 of the entry are the little-endian file length, decoded the same way.
                BlockFileLen = (rawFileData[135+file_k*32] << 8 << 8 << 8&(0xff<<24))
                        + (rawFileData[134+file_k*32] << 8 << 8&(0xff<<16))
                        + (rawFileData[133+file_k*32] << 8&(0xff<<8))
                        + (rawFileData[132+file_k*32]&0xff);
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileOffSet="+fileOffSet+",fileLen="+BlockFileLen);
                // The length must cover a 16-byte header. The end test is written as offset >
                // length - len so that offset + len cannot overflow int, e.g. length 5000, offset
                // 4000, len 1200 is rejected because 4000 > 3800.
                if (fileOffSet < 0 || BlockFileLen < typeBytes.length || fileOffSet > length - BlockFileLen) {
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file offset or length out of range");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus2Thread(this).start();
                    return;
                }
                // This stays in bounds because the check above guarantees offset + 16 <= length.
                for(int i=0; i<16; i++){
                    typeBytes[i] = rawFileData[i + fileOffSet];
                }
                try {
                    String typeStr;
                    // Inside a package "LANDI-UNS" is not in the list, so a nested package header
                    // is rejected as unsupported.
                    typeStr = new String(typeBytes, new String("UTF-8"));
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileTypeString="+typeStr);
                    if(typeStr.contains("CTRL")){
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is CTRL file");
                    }
                    else if (typeStr.contains("USER")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is USER file");
                    }
                    else if (typeStr.contains("PAR")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is PARA file");
                        // PARA files are capped at 8192 bytes here as well as at 386, so the frame
                        // total counted now matches what the second pass sends.
                        if(BlockFileLen > 8192){
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",PARA file--fileLen=" + BlockFileLen+",set it to 8192");
                            BlockFileLen = 8192;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",PARA file--fileLen=" + BlockFileLen);
                    }
                    else if (typeStr.contains("FONT")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is FONT file");
                    }
                    else if (typeStr.contains("USCFG")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is USCFG file");
                    }
                    else if (typeStr.contains("DBCFG")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is DBCFG file");
                    }
                    else if (typeStr.contains("PMPT")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is PROMPT file");
                    }
                    else if (typeStr.contains("BTFW")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is BTFW file");
                    }
                    else if (typeStr.contains("GM")) {
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",file is GM file");
                    }
                    else {
                        BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",no surport type--0");
                        sendBuffer.clear();
                        downloading = false;
                        awaitingSend = false;
                        ackCount = 0;
                        idle = true;
                        downloadState = DownloadState.DOWNLOAD_END;
                        new DownloadErrorMinus2Thread(this).start();
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i=" + "0"+",UnsupportedEncodingException--11");
                }
                int fileFrame = 0;
                // Rounds up to whole 4096-byte frames, e.g. 10000 bytes gives 3 frames, and a
                // 20000-byte PARA capped to 8192 gives 2.
                fileFrame = (BlockFileLen + 4096 - 1)/4096;
                downloadProgress = downloadProgress + fileFrame;
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"k="+ file_k +",fileLen="+BlockFileLen+",singleFileTotalFrame="+ fileFrame);
            }
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"AllFileTotalFrame="+ downloadProgress);

            //fill with CRC
            sendBuffer.clear();
            // Start frame: 0x70, then the CRC high byte, then the low byte.
            sendBuffer.add((byte) 0x70);
            // For a package this forwards the CRC stored in header bytes 16..17, already checked
            // above, rather than one computed over the sent data.
            sendBuffer.add((byte) uns_CRC16_hi);
            sendBuffer.add((byte) uns_CRC16_low);

            awaitingSend = true;
            idle = false;
            if((exchangeDataInternal(sendBuffer, 1000)) < 0){
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus3Thread5(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            // Waits at most 10 s for the reply. close() then re-arms the condition so the next
            // block() waits again. If nothing changes downloadState in that time it still holds
            // DOWNLOAD_START and the default branch ends the download.
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    // Second pass: the same entries are decoded again without bounds checks. This
                    // relies on the first pass having validated every entry of the same unchanged
                    // array.
                    for(fileIndex = 0; fileIndex < fileNum; fileIndex++){
                        fileOffSet = (rawFileData[131+fileIndex*32] << 8 << 8 << 8&(0xff<<24))
                                + (rawFileData[130+fileIndex*32] << 8 << 8&(0xff<<16))
                                + (rawFileData[129+fileIndex*32] << 8&(0xff<<8))
                                + (rawFileData[128+fileIndex*32]&0xff);
                        BlockFileLen = (rawFileData[135+fileIndex*32] << 8 << 8 << 8&(0xff<<24))
                                + (rawFileData[134+fileIndex*32] << 8 << 8&(0xff<<16))
                                + (rawFileData[133+fileIndex*32] << 8&(0xff<<8))
                                + (rawFileData[132+fileIndex*32]&0xff);
                        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",fileOffSet="+fileOffSet+",fileLen="+BlockFileLen);
                        // Holds the entry's full declared length. For PARA, BlockFileLen is
                        // reduced afterwards, and only the first 8192 bytes are copied out at 435.
                        byte[] sendData2 = new byte[BlockFileLen];
                        for(int i = fileOffSet; i< fileOffSet+BlockFileLen; i++)
                            sendData2[i-fileOffSet] = rawFileData[i];
                        for(int i=0; i<16; i++)
                            typeBytes[i] = sendData2[i];
                        int fileTypeSend = -1;
                        try {
                            String typeStr;
                            typeStr = new String(typeBytes, new String("UTF-8"));
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",fileTypeString="+typeStr);
                            if(typeStr.contains("CTRL")){
                                fileTypeSend = 0;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is CTRL file");
                            }
                            else if (typeStr.contains("USER")) {
                                fileTypeSend = 1;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is USER file");
                            }
                            else if (typeStr.contains("PAR")) {
                                fileTypeSend = 2;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is PARA file");
                                if(BlockFileLen > 8192){
                                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",PARA file--fileLen=" + BlockFileLen+",set it to 8192");
                                    BlockFileLen = 8192;
                                }
                                else
                                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",PARA file--fileLen=" + BlockFileLen);
                            }
                            else if (typeStr.contains("FONT")) {
                                fileTypeSend = 4;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is FONT file");
                            }
                            else if (typeStr.contains("USCFG")) {
                                fileTypeSend = 5;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is USCFG file");
                            }
                            else if (typeStr.contains("DBCFG")) {
                                fileTypeSend = 6;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is DBCFG file");
                            }
                            else if (typeStr.contains("PMPT")) {
                                fileTypeSend = 7;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is PROMPT file");
                            }
                            else if (typeStr.contains("BTFW")) {
                                fileTypeSend = 8;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is BTFW file");
                            }
                            else if (typeStr.contains("GM")) {
                                fileTypeSend = 9;
                                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",file is GM file");
                            }
                            else {
                                BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i="+ fileIndex +",no surport type--0");
                                sendBuffer.clear();
                                downloading = false;
                                awaitingSend = false;
                                ackCount = 0;
                                idle = true;
                                downloadState = DownloadState.DOWNLOAD_END;
                                new DownloadErrorMinus2AltThread(this).start();
                                return;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"i=" + fileIndex +",UnsupportedEncodingException--11");
                        }

                        int fileFrame = 0;
                        if(fileTypeSend == fileTypePara){
                            byte[] sendData3 = new byte[BlockFileLen];
                            for(int i = 0; i< BlockFileLen; i++)
                                sendData3[i] = sendData2[i];
                            // A failed file breaks only this for loop. fileIndex stays at the
                            // failed entry, so the count check at 581 fails and no end frame is
                            // sent.
                            if((downloadData(sendData3,fileTypeSend,BlockFileLen)) != 0)
                                break;
                        }
                        else {
                            if((downloadData(sendData2,fileTypeSend, BlockFileLen)) != 0)
                                break;
                        }
                        // downloadFileType adds up the frames of files already sent, in the same
                        // unit as the downloadProgress total.
                        fileFrame = (BlockFileLen + 4096 - 1)/4096;
                        downloadFileType = downloadFileType + fileFrame;
                    }
                    break;
                // These branches reset the fields and return, so the end-frame step below is
                // skipped.
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
            }

        }
        else{
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+" not uns file");
            CRC16 crc_16 = null;
            crc_16 = new CRC16();
            // In single-file mode the CRC is computed over the whole data, header included.
            short data_CRC16_temp = crc_16.getCrc(rawFileData);
            int data_CRC16 = data_CRC16_temp&0xffff;
            // Only the low 8 bits count: the (byte) cast at 493 drops the rest.
            int data_CRC16_low = (int) data_CRC16_temp;
            int data_CRC16_hi = (int) (data_CRC16_temp >> 8);
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"0x70+crc-- data_CRC16 = "+ data_CRC16+",data_CRC16_hi="+ (data_CRC16_hi&0xff)+",data_CRC16_low="
                    + (data_CRC16_low&0xff));
            //fill with CRC
            sendBuffer.clear();
            sendBuffer.add((byte) 0x70);
            sendBuffer.add((byte) data_CRC16_hi);
            sendBuffer.add((byte) data_CRC16_low);

            awaitingSend = true;
            idle = false;
            if ((exchangeDataInternal(sendBuffer, 1000)) < 0) {
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed-");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus3AltThread(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    downloadFileType = 0;
                    // fileNum becomes 1, so the final check passes only if the single downloadData
                    // call returned 0 and fileIndex was incremented.
                    fileNum = 1;
                    downloadSuspended = false;

                    if(fileType == fileTypePara){
                        // Only the first 8192 bytes of a PARA file are sent and counted as frames.
                        if((length > 8192)){
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"PARA file--size=" + length+",set it to 8192");
                            length = 8192;
                        }
                        else
                            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"PARA file--fileLen=" + length);
                    }
                    int fileFrame = 0;
                    fileFrame = (length + 4096 - 1)/4096;
                    downloadProgress = fileFrame;
                    BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"AllFileTotalFrame="+ downloadProgress);

                    if(fileType == fileTypePara) {
                        byte[] sendData2 = new byte[length];
                        for (int i = 0; i < length; i++)
                            sendData2[i] = rawFileData[i];

                        if ((downloadData(sendData2, fileType, length)) == 0)
                            fileIndex++;
                    }
                    else {
                        int ret = 0;
                        if((ret = downloadData(rawFileData, fileType, length)) == 0){
                            fileIndex++;
                        }
                    }
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus3Thread(this).start();
                    return;
            }

        }

        BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"fileNum="+ fileNum+",i="+fileIndex);
        // With a package that declares zero files, both values are 0, so the end frame is sent and
        // completion is reported without any file sent.
        if (fileIndex == fileNum) {
            sendBuffer.clear();

            // endFrame is copied byte by byte because sendBuffer is a List of boxed bytes.
            for (int j = 0; j < endFrame.length; j++)
                sendBuffer.add(endFrame[j]);
            awaitingSend = true;
            idle = false;

            if((exchangeDataInternal(sendBuffer, 1000)) < 0){
                BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"downloadSendData failed");
                sendBuffer.clear();
                downloading = false;
                awaitingSend = false;
                ackCount = 0;
                idle = true;
                downloadState = DownloadState.DOWNLOAD_END;
                new DownloadErrorMinus100FallbackThread(this).start();
                return;
            }

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition block");
            // Same 10 s wait and re-arm as for the start frame.
            downloadCondition.block(10000);
            downloadCondition.close();
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownLoadCondition close");

            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"mDownloadState=" + downloadState);
            switch (downloadState) {
                case DOWNLOAD_SEND_OK:
                    break;
                case DOWNLOAD_TIMEOUT:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_TIMEOUT");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus100FallbackThread(this).start();
                    return;
                case DOWNLOAD_ERROR:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus100FallbackThread(this).start();
                    return;
                default:
                    BluetoothLog.e("BluetoothCommManager",Util.getMethodLine()+"default--DOWNLOAD_ERROR");
                    sendBuffer.clear();
                    downloading = false;
                    awaitingSend = false;
                    ackCount = 0;
                    idle = true;
                    downloadState = DownloadState.DOWNLOAD_END;
                    new DownloadErrorMinus100FallbackThread(this).start();
                    return;
            }
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"Download successful");
            sendBuffer.clear();
            //download end
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
            // The completion thread is started before closeResource() runs.
            new DownloadCompleteAltThread(this).start();
            closeResource();

        } else{
            BluetoothLog.w("BluetoothCommManager",Util.getMethodLine()+"Download failed--"+ fileIndex+" files downloaded");
            sendBuffer.clear();
            downloading = false;
            awaitingSend = false;
            ackCount = 0;
            idle = true;
            downloadState = DownloadState.DOWNLOAD_END;
        }
    }


	/**
	 * Sends a handshake, then a header, then the data in frames, waiting on downloadCondition
	 * after each send. Returns 0 once every frame is done and -1 on any failure. Every failure
	 * path first resets sendBuffer, downloading, awaitingSend, ackCount and idle and sets
	 * DOWNLOAD_END. downloadCondition must already exist.
	 */
	private int downloadData(byte[] data, final int type, int msgLen) {

		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "begin,type=" + type);
		downloadState = DownloadState.DOWNLOAD_START;
		idle = false;
		awaitingSend = false;
		ackCount = 0;
		// Cleared so bytes from an earlier reply cannot pass the 0x50 and 0x06 checks.
		for (int i = 0; i < downloadBuffer.length; i++) {
			downloadBuffer[i] = 0;
		}
		sendBuffer.clear();
		sendBuffer.add((byte) 0x50);
		// Each supported type maps to one command letter after 0x50. Any other type fails at once
		// with -1.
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
		// The wait ends when the condition is opened or after 10 s. close() re-arms it so the next
		// block() waits again. If nothing changes downloadState, it is still DOWNLOAD_START and
		// falls to the default error branch.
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
		// Big-endian frame number from bytes 3 and 4; the masks stop sign extension, so 0x01, 0x82
		// gives 386, not a negative value. 0xFFFF is treated as frame 0, so the whole file is
		// resent.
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
		xorrcv = crc16.getCrc(data);
		byte XorLowrcv = (byte) (xorrcv);
		byte XorHirecv = (byte) (xorrcv >> 8);
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "data_CRC16 = " + (xorrcv & 0xFFFF) + ",data_CRC16_hi="
				+ (XorHirecv & 0xFF) + ",data_CRC16_low=" + (XorLowrcv & 0xFF));
		// The CRC covers the whole data array. A mismatch with the device's CRC means its partial
		// copy is not this file, so resuming is disabled.
		if (XorHirecv != rcv_CRC16_hi || XorLowrcv != rcv_CRC16_low) {
			crc16flag = 1;
		}
		firstHeader[1] = XorHirecv;
		firstHeader[2] = XorLowrcv;
		// Frames are 4096 bytes, rounded up, so msgLen 10000 gives 3 frames. msgLen 0 gives 0
		// frames, and the method returns 0 without sending any data block.
		int totalFrame = (msgLen + 4096 - 1) / 4096;
		BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "size = " + msgLen + ",totalframe=" + totalFrame
				+ ",rcvFrameno=" + rcvFrameno);

		// Header bytes 3 to 6 carry msgLen big-endian. Only the first 7 bytes of firstHeader are
		// sent.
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
		// The device must acknowledge the header with 0x06 before any data is sent.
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
				// Bytes are copied and sendLen advances even for frames that are skipped, so later
				// frames still start at the right offset in data. data must hold at least msgLen
				// bytes.
				for (j = 0; j < sendlen; j++) {
					sendByte[j] = data[sendLen + j];
				}
				sendLen = sendLen + j;
				sendLeft = msgLen - sendLen;
				// frames the device already holds with a matching CRC are skipped
				if (crc16flag != 0 || i >= rcvFrameno) {
					if (sendlen > 0) {
						// The frame number goes out as two bytes, so frame indexes above 65535
						// wrap.
						htmpbuf[0] = (byte) (i / 256);// frame high
						htmpbuf[1] = (byte) (i % 256);// frame low
						// The last-block flag 0x01 marks the fourth block of a frame, a short
						// block, or the end of data. With msgLen 5000, frame 0 sends four
						// 1024-byte blocks with the flag on h=3, and frame 1 sends one 904-byte
						// flagged block; its remaining blocks have sendlen 0 and are not sent.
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
						if ((result = exchangeDataInternal(sendBuffer, 1000L)) < 0) {
							BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "downloadSendData failed");
							sendBuffer.clear();
							downloading = false;
							awaitingSend = false;
							ackCount = 0;
							idle = true;
							downloadState = DownloadState.DOWNLOAD_END;

							(new DownloadErrorMinus3Thread(this)).start();

							return -1;

						}
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition block");
						downloadCondition.block(10000);
						downloadCondition.close();
						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownLoadCondition close");

						BluetoothLog.w("BluetoothCommManager", Util.getMethodLine() + "mDownloadState=" + downloadState);
						// Data blocks must be acknowledged with DOWNLOAD_SEND_OK, unlike the
						// handshake steps, which wait for DOWNLOAD_RECEIVE. These failures start an
						// error thread and return -1.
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
								(new DownloadErrorMinus100Thread7(this)).start();

								return -1;
							case DOWNLOAD_ERROR:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "DOWNLOAD_ERROR");
								sendBuffer.clear();
								downloading = false;
								awaitingSend = false;
								ackCount = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								(new DownloadErrorMinus100ReportThread(this)).start();

								return -1;
							default:
								BluetoothLog.e("BluetoothCommManager", Util.getMethodLine() + "default--DOWNLOAD_ERROR");
								sendBuffer.clear();
								downloading = false;
								awaitingSend = false;
								ackCount = 0;
								idle = true;
								downloadState = DownloadState.DOWNLOAD_END;
								(new DownloadErrorMinus100NotifyThread(this)).start();

								return -1;
							}
						}
					}

				}
			}
			// Progress is reported once per frame, and only for frames that were actually sent.
			// While downloadSuspended is set, totalFrames takes downloadFileType instead of the
			// frame count.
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

		if (i == totalFrame) {
			return 0;
		} else {
			return -1;
		}

	}


	/**
	 * Sends FF FF FF FF 'S' and returns 0 only if the reply begins 0x06 'S'. Transport and wait
	 * failures reset the download state. A reply mismatch returns -1 and leaves the state as it
	 * is.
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
			return -1;
		} else {
			return 0;
		}

	}

	

	
	
	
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
			// Errors come back as one-byte arrays: 1 means the file was not found, 2 means an I/O
			// failure.
			byte[] rebuf = new byte[1];
			rebuf[0] = 1;
			return rebuf;
		}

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
		// A short read counts as failure. The whole file must arrive in one read, sized by
		// available().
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
			byte[] rebuf = new byte[1];
			rebuf[0] = 2;
			return rebuf;
		}
		return szLoadBuf;
	}


	/**
	 * Builds a package that keeps only the sub-files whose tag matches config. Any error is
	 * returned as the one-byte array {1}.
	 */
	private static byte[] buildPackedFile(byte[] file, String config) {
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "config=" + config);
		int fileLen = file.length;// 文件长度
		// The sub-file count is stored little-endian in header bytes 18-19.
		int subFileNum = (file[18] & 0xFF) | ((file[19] & 0xFF) & 0xFF) << 8;
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "readLen=" + fileLen + ",fileNum2=" + subFileNum);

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

		if (config.contains("H1S1")) {
			hdJudgeCfgStrLen = "H1S1".length();
			strcfgStr = "H1S1";
		} else if (config.contains("H2S2")) {
			hdJudgeCfgStrLen = "H2S2".length();
			strcfgStr = "H2S2";
		} else if (config.contains("H3S3")) {

			if (config.length() < 7) {
				BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
						+ "the parameter config is illegal--config.length()<7");
				byte[] rebuf = new byte[1];
				rebuf[0] = 1;
				return rebuf;
			}
			// Takes everything from index 5 onward. For example, "H3S3_AB" gives "AB", which is
			// padded to "AB " so it can match a 3-byte tag.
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

			// Sub-file headers are 32 bytes each and follow the 128-byte main header. The address
			// is in bytes 0-3 and the length in bytes 4-7, both little-endian.
			subFileHead = 128 + (i << 5);
			BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
					+ "subFileHead=" + subFileHead);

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

			// An exact "H1S1" or "H2S2" config reads a 4-byte tag at offset 5 of each sub-file.
			// Any other config reads a 3-byte tag at offset 48.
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

		// If no sub-file matched the config, the result is the one-byte error array {1}.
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
		BluetoothLog.d("BluetoothCommManager", Util.getMethodLine()
				+ "not find bin files");

		byte[] errordata = new byte[1];
		errordata[0] = 1;
		return errordata;

	}


	@Override
	public int exchangeData(List data, long timeout, CommunicationCallBack callback) {
		connectLock.lock();
		BluetoothLog.e("BluetoothCommManager", "exchange timeout:" + timeout);
		// Return codes: -2 means not connected, -3 means downloading, -1 means an exchange is
		// already in progress.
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
		// Only this overload stores the callback. The two-argument overload leaves any earlier
		// callback in place.
		this.callback = callback;
		BluetoothLog.w("BluetoothCommManager", "Enter Sending!");
		connecting = true;
		connectResult = 3;// sending
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < data.size(); i++) {
			// Every element must be a Byte.
			bytes[i] = (Byte) data.get(i);
		}
		// The timeout grows by 1 s for every full 3072 bytes, on top of a 2 s base. Integer
		// division means 7000 bytes gives 2*1000+2000 = 4000 ms, and anything under 3072 bytes
		// gives 2000 ms.
		ackTimeout = data.size() / 3072 * 1000 + 2000;
		BluetoothLog.w("BluetoothCommManager", "mAckTimeout = " + ackTimeout);
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this), ackTimeout);
		// The overall timeout is never shorter than the ack timeout.
		if (timeout > ackTimeout) {
			this.timeout = timeout;
		} else {
			this.timeout = ackTimeout;
		}
		// The exchange timer is only restarted while idle.
		if (idle) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new WaitDataTimeoutTask(this), this.timeout);
		}
		// Command 68 carries the data frame.
		pendingData = new CommData((byte) 68, data);
		sendFrame(pendingData);
		// The condition is closed while the lock is still held. Blocking happens only after
		// unlock, so the waiting caller does not hold connectLock.
		ackCondition.close();
		connectLock.unlock();
		BluetoothLog.w("BluetoothCommManager", "mSendFrameBlockConditione block");
		// Returns 0 once released. The exchange result is not reported through this return value.
		ackCondition.block();
		BluetoothLog.e("BluetoothCommManager", "mSendFrameBlockConditione block and close...");
		return 0;
	}

	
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
		ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this), ackTimeout);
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
			heartbeatTimer.schedule(new WaitDataTimeoutTask(this), this.timeout);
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
	 * Same as exchangeData, but without the downloading check and without setting discovering.
	 * This lets it run while a download is in progress.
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
		ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this), ackTimeout);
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
			heartbeatTimer.schedule(new WaitDataTimeoutTask(this), this.timeout);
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


	int sendFrame(CommData commdata) {
		try {
			CommFrame frame = FrameUtil.PackBluetoothFrame(commdata);
			readState.write(frame.toByteArray());
			return 0;
		} catch (NullPointerException e) {
			BluetoothLog.e("BluetoothCommManager", "exchangeData(CommData commdata)--NullPointerException");
			new DownloadDelayedErrorThread(this).start();
			return 0;
		}
	}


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
		// Return codes: -2 means not connected, -4 means downloading, -3 means a cancel is already
		// pending.
		if (connectResult == 5) {
			BluetoothLog.e("BluetoothCommManager", "canceling ,can't cancel exchange again");
			connectLock.unlock();
			return -3;
		}
		if (discovering) {
			discovering = false;
		}
		connectResult = 5;// canceling
		// Setting connecting makes new exchanges return -1 until the cancel is resolved.
		connecting = true;
		retryCount2 = 0;
		// A cancel uses a fixed 1 s ack timeout, whatever the size of the last exchange.
		ackTimeout = 1000L;
		if (ackTimeoutTimer != null) {
			ackTimeoutTimer.cancel();
			ackTimeoutTimer = null;
		}
		ackTimeoutTimer = new Timer();
		ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this), ackTimeout);
		// Command 67 with no payload requests the cancel. Unlike exchangeData, this does not wait
		// for the ack.
		sendFrame(new CommData((byte) 67, null));
		connectLock.unlock();
		return 0;
	}

    
    /**
     * Each public close path holds both the object monitor and connectLock. Any early return has
     * to unlock connectLock first, or the next close or connect will hang.
     */
    @Override
    public synchronized void closeResource() {
        connectLock.lock();
        
        // connected2 is cleared only in resetState(), so a second close after a finished one
        // returns here without doing anything.
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closing Resource");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        // Opening the ack condition wakes any thread waiting for an ack, so it does not stay
        // blocked on a link that is being torn down.
        ackCondition.open();
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        // Looper.quit() drops the remaining queued messages and ends the handler's thread. The
        // handler is nulled together with its thread field so the null check covers both on the
        // next close.
        if(ctrlHandler != null){
            ctrlHandler.removeMessages(0);
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null ){
            // cancel3() is called before interrupt(). The interrupt is wrapped so that an exception from
            // it cannot stop the rest of the teardown.
            setupThread.cancel3();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.cancel2();
            readState = null;
        }
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // If the disconnect broadcast has already been seen, the wait drops from 3000 ms to 500
        // ms.
        if(broadcastReceived == false) {
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        // Re-arms the signal for the next close, whether the wait above ended by the broadcast or
        // by timeout.
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        // The flag is cleared only when unregistering succeeds. Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, so that case is logged
        // and the flag stays as it was.
        if(connectReceiverRegistered){
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
            }
        }
        
        // resetState() clears connected2, which turns any later close call into a no-op until the
        // link is opened again.
        resetState();
        connected = false;
        
        // Releases a download that is still waiting. It is marked DOWNLOAD_END with its pending
        // buffer emptied before downloadCondition is opened, so the woken thread sees the finished
        // state.
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // An extra pause happens only when the ACL wait ended early without the broadcast flag
        // being set. Example: the signal opens after 400 ms, so elapsed is about 500 ms with the
        // 100 ms sleep, and another 1000 ms is added. A full 3000 ms timeout never adds the pause.
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        // Cleared here so that the next close starts with the long 3000 ms wait.
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing Resource end");
    }

    
    /**
     * Runs the same teardown as closeResource() but takes no lock and skips the connected2 check,
     * so it proceeds even on a link that is already closed. It always waits up to 3000 ms for the
     * ACL signal and never clears broadcastReceived.
     */
    private void closeResourceInner() {
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        if(ctrlHandler != null){
            ctrlHandler.removeMessages(0);
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null) {
            setupThread.cancel3();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.cancel2();
            readState = null;
        }
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        aclDisconnectSignal.block(3000);
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // Unlike the public paths, this does not check broadcastReceived. Any wait shorter than
        // 2000 ms gets the extra 1000 ms pause.
        if(tempTime2 - tempTime1 < 2000) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        stateLock = null;
        
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
    }

    
    /**
     * releases the connection resources before a reconnect
     */
    final synchronized void closeResourceForReconnect() {
        connectLock.lock();
        
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        if(ackTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        
        if(ctrlHandler != null){
            ctrlHandler.removeMessages(0);
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.cancel3();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.cancel2();
            readState = null;
        }
        
        // A fixed 500 ms pause replaces the ACL-disconnect wait used by the full close paths.
        // broadcastReceived is left untouched.
        try{
            Thread.sleep(500);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        if(connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered == true) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
            }
        }
        
        resetState();
        connected = false;
        bondState = -1;
        bondCancelled = false;
        stateLock = null;
        connectedDevice2 = null;
        
        connectLock.unlock();
        
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
    }

    
    /**
     * parameter:whether to send device shutdown command
     */
    public synchronized void closeDevice(boolean needShutDown) {
        connectLock.lock();
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.e("BluetoothCommManager", "closing device");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        // With needShutDown the shutdown frame is sent and acknowledged before the normal teardown
        // runs.
        if(needShutDown == true) {
            if(discovering == true) {
                discovering = false;
            }
            this.connectResult = 6;
            this.connecting = true;
            this.retryCount3 = 0;
            
            // The frame is built with a null payload.
            CommData frame = new CommData((byte) 83, null);
            this.ackTimeout = 1000;
            if(ackTimeoutTimer != null){
                ackTimeoutTimer.cancel();
                ackTimeoutTimer = null;
            }
            // The ack timeout timer is armed before the frame is sent, so the 1000 ms window
            // already covers the send itself.
            ackTimeoutTimer = new Timer();
            ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this), ackTimeout);

            sendFrame(frame);
            
            // connectLock is released before waiting, so other threads that need the lock are not
            // blocked out until closeAckSignal opens. The object monitor is still held during the
            // wait.
            connectLock.unlock();
            //wait the result of close device
            closeAckSignal.block();
            // Re-closes the signal so a later shutdown waits for its own acknowledgement.
            closeAckSignal.close();
            
            // The lock is taken again so the rest of the teardown runs under the same lock as the
            // other close paths. The state may have changed while it was released.
            connectLock.lock();
        }
        
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        if(ctrlHandler != null){
            ctrlHandler.removeMessages(0);
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.cancel3();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.cancel2();
            readState = null;
        }
        
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if(broadcastReceived == false) {
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }

    
    @Override
    public synchronized void closeDevice(){
        connectLock.lock();
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        
        if(ctrlHandler != null){
            ctrlHandler.removeMessages(0);
            ctrlHandler.getLooper().quit();
            ctrlHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.cancel3();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        
        if(readState != null){
            readState.cancel2();
            readState = null;
        }
        
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if(broadcastReceived == false) {
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered == true) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }

    
    /**
     * ackTimeout and timeout go back to the same defaults as their field initializers. Clearing
     * connected2 is what makes the close paths return early on a repeat call.
     */
    private void resetState(){
        this.connectResult = 0;
        this.connecting = false;
        ackTimeout = 1000;
        timeout = 5000;
        this.connected2 = false;
    }

	

	/**
	 * （用于保存BluetoothCommParam）将BluetoothCommParam的参数保存到xml文件里
	 * @param context 上下文context
	 * @param bluetoothCommParam 要保存的bluetoothCommParam
	 * @return 参数保存成功返回true否则返回false
	 */
	static boolean saveCommParam(Context context,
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

		File btComParDir = new File(file.getPath() + File.separator
				+ "btCommParam");
		File btComParFile = new File(file.getPath() + File.separator
				+ "btCommParam" + File.separator + "btCommParams.xml");

		// The file is created only when the directory is new; otherwise save writes the existing
		// path under filesDir/btCommParam.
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

		// The result of save decides the return value, so a failed write reports false even if the
		// directory exists.
		if (btComPar.save(btComParFile.getAbsolutePath())) {
			BluetoothLog.w("BluetoothCommManager", "save path success!");
			return true;
		} else {
			BluetoothLog.w("BluetoothCommManager", "save path failure!");
			return false;
		}
	}

	
	/**
	 * Resumable parser: the state, lrc, commFrame and partial frameDataList persist between calls,
	 * so a frame may arrive across several buffers. Frame layout is STX(2), type, number hi/lo,
	 * length hi/lo, data, LRC, ETX(3). commFrame must be non-null before the first call.
	 */
	public void UnPackBluetoothFrame(byte[] buffer, int len) throws FrameParseException {
		try {
			synchronized (frameLock) {
				for (int i = 0; i < len; i++) {
					sendQueue.add(buffer[i]);
				}
				BluetoothLog.w("BluetoothCommManager", 
						"UnPackBluetoothFrame, rawDataList.size=" + sendQueue.size()
						+ ",curUnpackState=" + frameState);
				
				while (true) {
					if (sendQueue.size() == 0) {
						return;
					}
					
					switch (frameState) {
					case STX: {
						BluetoothLog.w("BluetoothCommManager", "STX");
						if ((Byte) (sendQueue.get(0)) == 2) {
							currentFrame.setSTX((Byte) sendQueue.get(0));
							sendQueue.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "STX is wrong!");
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
								"FRAMETYPE=" + sendQueue.get(0));
						if ((Byte) (sendQueue.get(0)) == 80
								|| (Byte) (sendQueue.get(0)) == 83
								|| (Byte) (sendQueue.get(0)) == 65
								|| (Byte) (sendQueue.get(0)) == 78
								|| (Byte) (sendQueue.get(0)) == 77
								|| (Byte) (sendQueue.get(0)) == 68
								|| (Byte) (sendQueue.get(0)) == 67) {
							// The LRC is the XOR of type, number, length and data bytes; STX and
							// ETX are not included.
							frameIndex ^= (Byte) (sendQueue.get(0));
							currentFrame.setFrameType((Byte) (sendQueue.get(0)));
							sendQueue.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "FrameType is wrong!");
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
								+ (((Byte) sendQueue.get(0)) & 0x00FF));
						frameIndex ^= (Byte) (sendQueue.get(0));
						
						downloadBlockCount = 0;
						
						// Frame number is big-endian, e.g. bytes 0x01, 0x2C give 256 + 44 = 300.
						downloadBlockCount = (((Byte) sendQueue.get(0)).intValue() << 8) & 0xFF00;
						sendQueue.remove(0);
						frameState = FrameState.FRAMENUMBER_LO;
					}
						break;

					/*
					 * case FRAMENUMBER_LO
					 */
					case FRAMENUMBER_LO: {
						BluetoothLog.w("BluetoothCommManager", 
								"FRAMENUMBER_LO,FRAMENUMBER_LO="
								+ (((Byte) sendQueue.get(0)) & 0x00FF));
						
						downloadBlockCount |= (((Byte) sendQueue.get(0)) & 0x00FF);
						BluetoothLog.w("BluetoothCommManager", 
								"RcvFrameNumber=" + downloadBlockCount);

						frameIndex ^= (Byte) (sendQueue.get(0));
						sendQueue.remove(0);
						currentFrame.setFrameNumber(downloadBlockCount);
						
						frameState = FrameState.FRAMELENGTH_HI;
					}
						break;

					/*
					 * case FRAMELENGTH_HI
					 */
					case FRAMELENGTH_HI: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_HI");
						frameIndex ^= (Byte) (sendQueue.get(0));

						downloadCrc = 0;
						// The high length byte is sign-extended into a short, so any length of
						// 0x8000 or more ends up negative and is rejected below. downloadCrc holds
						// the frame length during these two states.
						downloadCrc = (short) (((Byte) sendQueue.get(0)) << 8);
						sendQueue.remove(0);
						frameState = FrameState.FRAMELENGTH_LO;
					}
						break;

					/*
					 * case FRAMELENGTH_LO
					 */
					case FRAMELENGTH_LO: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELENGTH_LO");

						downloadCrc |= (0x00FF & (Byte) (sendQueue.get(0)));// & 0x00FF 避免负数
						BluetoothLog.w("BluetoothCommManager", 
								"frameLength=" + downloadCrc);
						if (downloadCrc < 0 || downloadCrc > 65534) {
							BluetoothLog.w("BluetoothCommManager", 
									"FrameLength is wrong!");
							FrameParseException e = new FrameParseException(
									"FrameLength is wrong!");
							e.setErrorType(-2);
							throw e;
						}

						frameIndex ^= (Byte) (sendQueue.get(0));
						sendQueue.remove(0);
						currentFrame.setFrameLength(downloadCrc);
						frameState = FrameState.FRAMEDATA;
					}
						break;

					/*
					 * case FRAMEDATA
					 */
					case FRAMEDATA:
						// Only one data byte is taken per pass so the outer size check runs before
						// each read. A zero length skips straight to FRAMELRC without consuming a
						// byte.
						if (receiveQueue.size() < currentFrame.getFrameLength()) {
							frameIndex ^= (Byte) sendQueue.get(0);
							receiveQueue.add((Byte) sendQueue.get(0));
							sendQueue.remove(0);
						}
						if (receiveQueue.size() == currentFrame.getFrameLength()) {
							BluetoothLog.w("BluetoothCommManager", 
									"FRAMEDATA--read all data="
											+ receiveQueue.size());
							currentFrame.setFrameData(receiveQueue);
							frameState = FrameState.FRAMELRC;
						}
						break;

					/*
					 * case FRAMELRC
					 */
					case FRAMELRC: {
						BluetoothLog.w("BluetoothCommManager", "FRAMELRC");
						byte compareLRC = (Byte) sendQueue.get(0);
						sendQueue.remove(0);
						// 判断计算的校验值是否正确
						BluetoothLog.w("BluetoothCommManager", 
								" calcLRC:" + (frameIndex & 0x00FF) + " compareLRC:"
										+ (compareLRC & 0x00FF));
						if (frameIndex != compareLRC) {
							FrameParseException e = new FrameParseException(
									"FrameLRC is wrong! calcLRC:" + (frameIndex & 0x00FF)
											+ " compareLRC:" + (compareLRC & 0x00FF));
							// A checksum mismatch also flags the connection as cancelled, under
							// connectLock like the other shared connection state.
							connectLock.lock();
							cancelled = true;
							connectLock.unlock();
							e.setErrorType(-4);
							throw e;
						}
						currentFrame.setFrameLRC(compareLRC);

						// lrc is reset only after a matching checksum, ready for the next frame.
						frameIndex = 0;
						frameState = FrameState.FRAMEETX;
					}
						break;

					/*
					 * case FRAMEETX
					 */
					case FRAMEETX: {
						BluetoothLog.w("BluetoothCommManager", "FRAMEETX");
						if ((Byte) (sendQueue.get(0)) == 3) {
							currentFrame.setETX((Byte) sendQueue.get(0));
							sendQueue.remove(0);
						} else {
							BluetoothLog.w("BluetoothCommManager", "ETX is wrong!");
							FrameParseException e = new FrameParseException(
									"ETX is wrong!");
							e.setErrorType(-5);
							throw e;
						}
						BluetoothLog.w("BluetoothCommManager", "rawDataList size="
								+ sendQueue.size());

						// 一帧数据接收完成
						ArrayList<Byte> tempList = new ArrayList<Byte>();
						for (int i = 0; i < receiveQueue.size(); i++) {
							tempList.add((Byte) receiveQueue.get(i));
						}
						CommData data = new CommData(currentFrame.getFrameType(),
								tempList);
						data.setFrameNum(currentFrame.getFrameNumber());
						
						receiveQueue.clear();
						frameState = FrameState.STX;
						currentFrame = new CommFrame();
						
						connectLock.lock();
						if (ctrlHandler!=null){//此时通讯可能已经取消
							// The first complete frame seen while connectResult is 2 moves it to 4
							// and sets reconnecting.
							if(connectResult == 2){
								connectResult = 4;
								reconnecting = true;
							}
							BluetoothLog.w("BluetoothCommManager", 
									"UnPackBluetoothFrame-send data handle event");
							// arg1 = 0 marks a data event; the payload is the CommData.
							Message msg = ctrlHandler.obtainMessage();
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
			// Rethrows without wrapping so a FrameParseException reaches the caller with its error
			// type (-1 STX, -2 length, -3 type, -4 LRC, -5 ETX).
			throw sneakyThrow(thrown);
		}
	}

	
	/**
	 * 停止自适应参数扫描
	 */
	@Override
	public void stopCalibrate() {
		BluetoothLog.w("BluetoothCommManager", "stopCalibrate()");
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
		BluetoothLog.w("BluetoothCommManager", "calibrateCommParameter begin!!");
		this.calibrateCallBack = cpcb;
		// A null address ends the scan at once and reports through the callback, if one is given.
		if (identifiers == null) {
			if (this.calibrateCallBack != null) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--identifiers==null");
				this.calibrateMessage= "identifiers==null";
				// Results are delivered on new threads, so the callback runs off the calling
				// thread.
				new ReportInfoCompleteNeg1Thread(this, calibrateMessage).start();
			}	
			this.calibrating = false;
			return false;
		}
		// A second scan while one is running is refused without touching the running scan's state.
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
		// y is the total weight 0+1+...+12 = 78; x adds i each round, so after trying i = 3
		// progress is 6/78.
		for (int j = 0; j <= 12; j++) {
			y += j;
		}
		// Tries parameter numbers 0 to 12 in order and stops at the first that opens. Each try
		// sleeps 3 s, so a full run blocks for at least 39 s; stopCalibrate is only honoured at
		// the start of a round.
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
			// An existing bond is removed before each try so every parameter set starts from an
			// unpaired device; a failed removal is only logged.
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
			try {// 在通讯开始前延时3s
				Thread.sleep(3 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int openResult = tryOpenDevice(identifiers, calibrateParam);
			// tryOpenDevice returns 0 on success; the link is closed again right away since
			// calibration only probes.
			if (openResult == 0) {
				BluetoothLog.w("BluetoothCommManager", 
						"calibrateCommParameter--PARAMETER_NUMBER_" 
								+ calibrateParam.getBluetoothParamNumber() 
								+ " is ok");
				// 连接成功即停止
				closeResource();
				if (cpcb != null) {
					if (i == 0) {
						// Number 0 is reported back as the stored default rf, sleep and pair
						// values rather than as parameter 0.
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
		this.userBreak = true;
	}

	
	@Override
	public int openDevice(String identifiers,
			CommParameter communicationParameter) {
		BluetoothLog
				.w("BluetoothCommManager", "openDevice(identifier, param) begin!");
		// Only the Bluetooth part of the parameter is used.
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
		return tryOpenDevice(identifiers,
				communicationParameter.getBluetoothCommParam(),
				communicationCallBack, modeArgs);
	}

	
	@Override
	public void cancelDownload() {
		BluetoothLog.w("BluetoothCommManager",
				"downloadSuspend,set bDownloadSuspend = true");
		downloadAborted = true;
	}


	@Override
	public void newDownload(String identifiers,
			DownloadCallback downloadCallback) {
		BluetoothLog.w("BluetoothCommManager",
				"newDownload,set bDownloadClear = true");
		// clearBufferFirst is set only for the duration of this downLoad call.
		clearBufferFirst = true;
		downLoad(identifiers, downloadCallback);
		clearBufferFirst = false;
	}

	
	@Override
	public int getCommunicationMode() {
		BluetoothLog.w("BluetoothCommManager",
				"getCommunicationMode--commMode=" + communicationMode);
		return communicationMode;
	}

	
	@Override
	public DeviceCommunicationChannel getDeviceCommunicationChannel() {
		return DeviceCommunicationChannel.BLUETOOTH;
	}


    /**
     * Loads the saved Bluetooth parameters from btCommParam/btCommParams.xml in the app's files dir.
     *
     * @return the stored parameters, or null if the file is missing or cannot be loaded
     */
    static BluetoothCommParam loadCommParam(Context context) {
        com.landicorp.liu.comm.api.CommParameter parameter = new com.landicorp.liu.comm.api.CommParameter();
        File filesDir = context.getFilesDir();
        new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(File.separator).append("btCommParam")
                .toString());
        File file;
        // Only files dir/btCommParam/btCommParams.xml is checked; if it is absent, null is
        // returned without calling load.
        if (!(file = new File(new StringBuilder(String.valueOf(filesDir.getPath())).append(File.separator)
                .append("btCommParam").append(File.separator).append("btCommParams.xml").toString())).exists()) {
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder("load-- ").append(file.toString()).append(",not exist ").toString());
            return null;
        }
        BluetoothLog.w("BluetoothCommManager",
                new StringBuilder("Load path = ").append(file.getAbsolutePath()).toString());
        // A failed load also returns null, so the result cannot tell a missing file from an
        // unreadable one.
        if (parameter.load(file.getAbsolutePath())) {
            BluetoothLog.w("BluetoothCommManager", "load path success!");
            BluetoothLog.w("BluetoothCommManager",
                    new StringBuilder("load--commparams = ").append(parameter.getBluetoothCommParam().toString())
                    .toString());
            return parameter.getBluetoothCommParam();
        }
        BluetoothLog.w("BluetoothCommManager", "load--load path failure!");
        return null;
    }


    /**
     * The argument is ignored; this and the other clear and reset setters below always write the
     * fixed value shown, never the one passed in.
     */
    static void clearDebugMode(boolean value) {
        debugMode = false;
    }


    static void clearSetupThread(BluetoothManager manager, SetupConnectionThread thread) {
        manager.setupThread = null;
    }


    /**
     * The manager argument is unused; the write depends only on context and param.
     */
    static boolean saveCommParam(BluetoothManager manager, Context context, BluetoothCommParam param) {
        return saveCommParam(context, param);
    }


    static int sendFrame(BluetoothManager manager, CommData data) {
        return manager.sendFrame(data);
    }


    static void clearConnecting(BluetoothManager manager, boolean value) {
        manager.connecting = false;
    }


    static void setConnectResult(BluetoothManager manager, int msg) {
        manager.connectResult = msg;
    }


    /**
     * Restores the field-initializer defaults of 1000 and 5000, sets ctrlMsg to 2 and clears
     * connecting; cancelled, reconnecting and frameIndex are left unchanged.
     */
    static void stopResolve(BluetoothManager manager) {
        manager.ackTimeout = 1000L;
        manager.timeout = 5000L;
        manager.connectResult = 2;
        manager.connecting = false;
    }


    static void clearDiscovering(BluetoothManager manager, boolean value) {
        manager.discovering = false;
    }


    static void clearHeartbeatTimer(BluetoothManager manager, Timer timer) {
        manager.heartbeatTimer = null;
    }


    static void clearReconnecting(BluetoothManager manager, boolean value) {
        manager.reconnecting = false;
    }


    static void resetAckTimeout(BluetoothManager manager, long value) {
        manager.ackTimeout = 1000L;
    }


    static void clearCtrlThread(BluetoothManager manager, EventThread thread) {
        manager.ctrlThread = null;
    }


    static void clearUnpackThread(BluetoothManager manager, UnpackDataThread thread) {
        manager.unpackThread = null;
    }


    static int reconnectDevice(BluetoothManager manager, String address) {
        return manager.openDeviceForReconnect2(address);
    }


    static void resetFrameIndex(BluetoothManager manager, byte value) {
        manager.frameIndex = 0;
    }


    static void clearCancelled(BluetoothManager manager, boolean value) {
        manager.cancelled = false;
    }


    static void clearConnectBroadcastThread(BluetoothManager manager, HandlerThread thread) {
        manager.connectBroadcastThread = null;
    }


    static void clearConnectReceiverRegistered(boolean value) {
        connectReceiverRegistered = false;
    }

    static int getConnectResult(BluetoothManager manager) {
        return manager.connectResult;
    }

    int getTransState() {
        return connectResult;
    }

    static void setAdapterEnabled(BluetoothManager manager, boolean value) {
        manager.adapterEnabled = value;
    }

    static void setPairingFlag(BluetoothManager manager, boolean value) {
        manager.pairing = value;
    }

    static void setBondState(BluetoothManager manager, int state) {
        manager.bondState = state;
    }

    static boolean isInputLocked(BluetoothManager manager) {
        return manager.inputLocked;
    }

    static void setOpening(BluetoothManager manager, boolean value) {
        manager.opening = value;
    }

    void setOpening(boolean value) {
        opening = value;
    }

    static void setConnectedDevice2(BluetoothDevice device) {
        connectedDevice2 = device;
    }


    private static int[] downloadStateSwitchMap() {
        // Built on first use and cached with no lock, so two threads may both build it, but both
        // get the same contents.
        int[] table = BluetoothManager.downloadStateIndexes;
        if (table != null) {
            return table;
        }
        // Sized by the enum's own value count so every ordinal indexes in range; cases start at 1,
        // leaving 0 for any constant without a case.
        int[] is = new int[DownloadState.allValues().length];
        // Each entry is guarded on its own, so a constant missing from the enum at run time leaves
        // only its slot at 0 instead of failing the whole table.
        try {
            is[DownloadState.DOWNLOAD_END.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_RECEIVE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_SEND_OK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            is[DownloadState.DOWNLOAD_TIMEOUT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        BluetoothManager.downloadStateIndexes = is;
        return is;
    }


    private static int[] frameStateSwitchMap() {
        // Same lazy, unlocked caching as the download table.
        int[] table = BluetoothManager.frameFieldIndexes;
        if (table != null) {
            return table;
        }
        // Case numbers run from STX at 1 to FRAMEETX at 9; 0 stays for any constant with no case.
        int[] is = new int[FrameState.allValues().length];
        try {
            is[FrameState.FRAMEDATA.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMEETX.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELENGTH_HI.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELENGTH_LO.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMELRC.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMENUMBER_HI.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMENUMBER_LO.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.FRAMETYPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            is[FrameState.STX.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        BluetoothManager.frameFieldIndexes = is;
        return is;
    }


    /**
     * Erasure makes the cast to T unchecked, so t is thrown unchanged, checked or not, with no
     * throws clause; the return type lets a caller write "throw sneakyThrow(t)" so the compiler sees
     * that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

	/**
	 * 配对码回调
	 */
	public interface PasskeyCallBack {
		public void onPasskey(int passKey);
	}
}
