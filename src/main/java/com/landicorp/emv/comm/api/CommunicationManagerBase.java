package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 设备通信管理抽象类
 */
public abstract class CommunicationManagerBase {
	
	/**
	 * 设备通信通道枚举
	 *
	 */
	public enum DeviceCommunicationChannel {
		AUDIOJACK,	// 音频口 
		BLUETOOTH	// 蓝牙
	}
	
	/**
	 * 支持的与设备通信模式
	 *
	 */
	public enum CommunicationMode {
		MODE_MASTERSLAVE,	// 主从模式
		MODE_DUPLEX			// 双工模式
	}

	/**
	 * 设备搜索监听器
	 *
	 */
	public  interface DeviceSearchListener {	
		/**
		 * 发现一个设备
		 */
		void discoverOneDevice(DeviceInfo dev);
		
		/**
		 * 搜寻结束
		 */
		void discoverComplete();
	}
	private static DeviceSearchListener searchListener = null;
	private static Context context=null;
	
	/**
	 *  获取通道管理器
	 * @param channel 通信通道
	 * @param ctx 系统进程Context实例
	 * @return CommunicationManagerBase
	 */
	public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel,Context ctx) {
		// Logs the library version on every call.
		Log.i("CommunicationManagerBase","landi android SDK version="+getLibVersion());
		// Any channel other than AUDIOJACK, null included, yields the Bluetooth manager.
		if (channel == DeviceCommunicationChannel.AUDIOJACK)          
			return AudioJackManager.getInstance(ctx);
		else
			return BluetoothManager.getInstance(ctx);
	}
	
	/**
	 * 获取通道管理器
	 * @param channel 通信通道
	 * @return 通道管理器
	 */
	public static CommunicationManagerBase getInstance(DeviceCommunicationChannel channel) {
		if (channel == DeviceCommunicationChannel.AUDIOJACK)
			return AudioJackManager.getInstance();
		else
			return BluetoothManager.getInstance();
	}
	
	/**
	 * 启动设备搜索(包括音频口与蓝牙)
	 * @param discoverListener 搜索结果监听器
	 * @param audioJack 是否要搜索音频口设备
	 * @param bluetooth 是否要搜索蓝牙设备
	 * @param ms 搜索蓝牙时间
     * @param ctx 应用Context实例
	 * @return 搜索启动情况返回值
     */
	public static synchronized int searchDevices(
			DeviceSearchListener discoverListener, boolean audioJack,
			boolean bluetooth, long ms,Context ctx) {
		Log.w("CommunicationManagerBase","searchDevices...");
		// Both are kept in static fields, so a later search replaces the listener of an earlier
		// one.
		if(ctx==null||discoverListener==null){
			Log.e("CommunicationManagerBase","searchDevices--ctx==null||dsl==null");
			return -4;
		}
		context=ctx;
		searchListener=discoverListener;
		if (audioJack) {
			Log.e("CommunicationManagerBase","search audioDevices...");
			AudioManager mAudioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			Log.e("CommunicationManagerBase","isWiredHeadsetOn:"+mAudioManager.isWiredHeadsetOn());
			// Any wired headset counts as one audio device. It has no name or identifier, so
			// callers must identify it by its channel.
			if(mAudioManager.isWiredHeadsetOn()){
				DeviceInfo devInfo = new DeviceInfo();
				devInfo.setDevChannel(DeviceCommunicationChannel.AUDIOJACK);
				devInfo.setName(null);
				devInfo.setIdentifier(null);
				searchListener.discoverOneDevice(devInfo);
			}
		}
		if (bluetooth) {
			Log.e("CommunicationManagerBase","search bluetoothDevices...");
			BluetoothManager bm = BluetoothManager.getInstance(context);
			// On success discoverComplete is not called here and is left to the discovery run. A
			// non-zero start result is returned unchanged, and the audio device may already have
			// been reported.
			int searchres=bm.startDiscovery(discoverListener, ms,context);
			if(searchres!=0){
				return searchres;
			}
		}else{
			// Without a Bluetooth search the whole search is synchronous: the audio result and
			// completion are both delivered before this method returns 0.
			searchListener.discoverComplete();
		}
		return 0;
	}
	
	/**
	 * 停止设备搜索服务 (蓝牙)
     */
	public static synchronized void stopSearchDevices() {		
		BluetoothManager bm=BluetoothManager.getInstance();
		// With no Bluetooth manager available there is nothing to stop.
		if(bm==null){
			Log.e("CommunicationManagerBase","stopSearchDevices--bm==null,you not start search before stopSearch");
			return ;
		}
		bm.stopDiscovery();
	}

    /**
     * 通过蓝牙串口向打印机发送数据(末尾追加换行)，连接失败时最多尝试3次
     * @param address 蓝牙地址
     * @param data 打印数据
     * @return 0成功，-1地址非法或发送失败，-2打开蓝牙失败
     */
    public int printer(String address, byte[] data)
    {
        // Only the address format is checked here. An unreachable device fails later, at connect.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            Log.e("CommunicationManagerBase", "bluetooth device is not legal,"+ address);
            return -1;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            // enable() only starts turning the adapter on and returns at once. If it is not on
            // yet, the connect below fails and the retry loop covers the delay.
            if (!BluetoothAdapter.getDefaultAdapter().enable()) {
                return -2;
            }
        }
        BluetoothDevice master = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);

        // Up to 3 attempts with a 2 s pause after each failure, so a device that never answers
        // costs about 6 s plus connect time.
        for (int i = 0; i < 3; i++) {
            BluetoothSocket mSocket = null;
            try {
                // Discovery is cancelled first because a running Bluetooth discovery slows or
                // breaks RFCOMM connects.
                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                // connect to remote device
                mSocket = master.createRfcommSocketToServiceRecord(UUID
                        .fromString("00001101-0000-1000-8000-00805F9B34FB"));
                mSocket.connect();
                // Copies the data and appends one newline, e.g. 5 bytes sent as 6. A null data
                // array throws NullPointerException.
                byte[] actualData = new byte[data.length + 1];
                System.arraycopy(data, 0, actualData, 0, data.length);
                actualData[data.length] = '\n';
                mSocket.getOutputStream().write(actualData);
                mSocket.getOutputStream().flush();
                // An interrupt during this wait is swallowed. The socket is still closed and 0
                // returned.
                try {
                    // 延时，等待打印机打印完成
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSocket.close();
                return 0;

            } catch (IOException e) {
                Log
                        .e("CommunicationManagerBase", "Error" + e.toString()
                                + "\n" + "REPEAT");
                if (mSocket != null) {
                    try {
                        mSocket.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return -1;
    }

	/**
	 * 打开通信设备连接
	 * @param deviceIdentifier	设备标识
	 * @param callBack			连接应答回调接口
	 * @param linkMode			连接模式
     * @return 连接返回值
     */
	public abstract int openDevice(String deviceIdentifier,
			CommunicationCallBack callBack, CommunicationMode linkMode);
	/**
	 * 打开通信设备连接
	 * @param deviceIdentifier	设备标识
	 * @param callBack			连接应答回调接口
	 * @return 连接返回值
	 */
	public abstract int openDevice(String deviceIdentifier,
			CommunicationCallBack callBack);

	
	/**
	 * 打开指定设备
	 * 
	 * @param deviceIdentifier	设备标识
	 * @return 连接返回值
	 */
	public abstract int openDevice(String deviceIdentifier);

	
	/**
	 * 打开通信设备连接并设定主密钥
     * @param deviceIdentifier 设备标识
     * @param pin 主密钥（加密key）
     * @param callBack	连接应答回调接口
     * @return 连接反馈
     */
    public abstract int openDeviceWithSetpin(String deviceIdentifier, String pin,
    										 CommunicationCallBack callBack);

    /**
	 * 打开通信设备连接并设定主密钥
	 * @param deviceIdentifier	设备标识
     * @param pin 主密钥（加密key）
	 * @param linkMode	连接模式
     * @param callBack	连接应答回调接口
     * @return 连接反馈
     */
    public abstract int openDeviceWithSetpin(String deviceIdentifier, String pin,
    		CommunicationCallBack callBack, CommunicationMode linkMode); 
     
    
	/**
	 * 以指定配置打开设备
     * @param deviceIdentifier 设备标识
     * @param param 设备配置参数
     * @return 连接反馈
     */
	public abstract int openDevice(String deviceIdentifier, CommParameter param);

	/**
	 * 以指定配置打开设备
	 * @param deviceIdentifier	设备标识
	 * @param param				设备通信参数配置
	 * @param callBack			连接应答回调接口
	 * @param linkMode			连接模式
     * @return 连接反馈
     */
	public abstract int openDevice(String deviceIdentifier, CommParameter param,
			CommunicationCallBack callBack, CommunicationMode linkMode);
	
    /**
	 * 设备执行数据交换,调用此方法往设备发送指令并等待响应
	 * @param commands			发送的应用数据
     * @param timeout			命令等待执行的超时时间
     * @param callBack			应答回调接口
     * @return 执行状态返回值
     */
    public abstract int exchangeData(List commands, long timeout,
    		CommunicationCallBack callBack);
    
    /**
	 * 设备执行数据交换,调用此方法往设备发送指令并等待响应
	 * @param outCommands		发送的应用数据
     * @param timeout			命令等待执行的超时时间
     * @return 执行状态返回值
     */
    public abstract int exchangeData(List outCommands, long timeout);
    
    /**
     * 取消数据交换
     * @return 执行状态返回值
     */
	public abstract int cancelExchange();
    
    /**
     * 关闭设备连接
     */
    public abstract void closeDevice(); 

    /**
     * 释放资源
     */    
    public abstract void closeResource();
    
    /**
     * 校准通信参数，应用于音频接口
     * @param mode				校准模式
     * @param calibrateCallBack	校准回调
     * @return 启动状态返回值
     */
    public abstract  boolean calibrateCommParameter(String mode, CalibrateParamCallback calibrateCallBack);
    
    /**
	 * 停止校准
	 */
    public abstract void stopCalibrate();
    
    /** 是否已连接设备
     */
    public abstract boolean isConnected();
    
    /**
     * 获取库版本号
     * @return 版本号如:V2.3.18.0302
     */
	public static String getLibVersion() {
		return "V2.3.18.0302";
    }
	
	/**
	 * 获取当前日志打印管理器
	 * @return 日志管理器
	 */
	public static ICommDebug getLogCtrl() {
		return Logger.shareInstance();
	}
	
	/**
	 * 获取已配对的蓝牙设备
	 * @return 已配对设备列表
	 */
	public abstract ArrayList getBondedDevices();
	
	/**
	 * 下载文件到设备
	 * @param downloadCallBack 下载结果回调
     */
	public abstract void     downLoad(String filePath, DownloadCallback downloadCallBack);
    
	/**
	 * 发送新的下载命令
	 * @param downloadCallBack 下载结果回调
     */
	public abstract void     newDownload(String filePath, DownloadCallback downloadCallBack);

	/**
	 * 取消下载
     */
	public abstract void     cancelDownload();

	/**
	 * 中断打开设备过程
     */
	public abstract void     breakOpenProcess();

	/**
	 * 获取当前通信模式
	 * @return 通信模式
     */
	public abstract int getCommunicationMode();

	/**
	 * 获取当前通信通道
	 * @return 通道
     */
	public abstract DeviceCommunicationChannel getDeviceCommunicationChannel();
}
