/*
 * Holds one audio-jack and one Bluetooth parameter object for a device connection, plus the type
 * given when built from a single object. The getters return the live objects, so callers edit them
 * in place. Audio parameters can be replaced from a bundled resource or from a file through
 * CommParamLoader, and written back with save; Bluetooth parameters have no load or save path
 * here.
 */
package com.landicorp.emv.comm.api;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.robert.comm.setting.CommParamLoader;

/**
 * 通信参数配置
 * 注：clone() 为深拷贝
 */
public class CommParameter implements Cloneable {
	//通信参数枚举定义
	public enum CommParamType {
		TYPE_AUDIOJACK,				// 音频口设备
		TYPE_BLUETOOTH				// 蓝牙设备
	}

	// 各类通信参数
	private AudioCommParam audioParam = new AudioCommParam();
	private BluetoothCommParam bluetoothParam = new BluetoothCommParam();
	private CommParamType paramType;

	// 各类通信参数文件信息载入对象
	private CommParamLoader loader = new CommParamLoader("audio");

	public AudioCommParam getAudioCommParam() {
		return audioParam;
	}

	public BluetoothCommParam getBluetoothCommParam() {
		return bluetoothParam;
	}

	/**
	 * Returns the live object, not a copy; a null type throws NullPointerException at the switch.
	 */
	public Object getCommParam(CommParamType tpmType) {
		Object param = null;
		switch (tpmType) {
			case TYPE_AUDIOJACK:
				param = audioParam;
				break;
			case TYPE_BLUETOOTH:
				param = bluetoothParam;
				break;
			default:
				return null;
		}
		return param;
	}
	
	/**
	 * 默认参数构造
	 */
    public CommParameter() {
        super();
    }

	/**
	 * 复制构造，与另一参数共享其内部参数对象
	 * @param param	另一参数
	 */
	public CommParameter(CommParameter param) {
        super();
		// Only references are copied, so editing the AudioCommParam of either instance changes
		// both, while loader stays this instance's own new one.
		this.audioParam = param.audioParam;
		this.bluetoothParam = param.bluetoothParam;
		this.paramType = param.paramType;
	}

	/**
	 * 以指定类型的参数对象构造，参数对象被深拷贝
	 * @param param	参数
	 * @param tpmType		指定参数类型
	 */
	public CommParameter(Object param, CommParamType tpmType) {
        super();
		paramType = tpmType;
		// param must match tpmType or the cast throws ClassCastException; the other parameter
		// object keeps its default instance.
		switch (paramType) {
			case TYPE_AUDIOJACK:
				audioParam = ((AudioCommParam)param).clone();
				break;
			case TYPE_BLUETOOTH:
				bluetoothParam = ((BluetoothCommParam)param).clone();
				break;
		}
	}

	@Override
	public synchronized String toString() {
		String str = "";
		// Only audio parameters are printed; a null audioParam gives an empty string.
		if (audioParam != null) {
			str += audioParam.toString();
		}
		return str;
	}
	
	@Override
	public synchronized CommParameter clone() {
		try {
			// Object.clone copies fields shallowly, so both parameter objects are replaced with
			// their own clones below.
			CommParameter cp = (CommParameter) super.clone();
			if (this.audioParam != null) {
				cp.audioParam = this.audioParam.clone();
			} else {
				cp.audioParam = null;
			}
			if (this.bluetoothParam != null) {
				cp.bluetoothParam = this.bluetoothParam.clone();
			} else {
				cp.bluetoothParam = null;
			}
			return cp;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 加载资源文件中的参数配置(仅支持音频口参数)
	 *
	 * @param configFileName 配置文件名称
	 * @param type 参数类型
	 * @return	是否加载成功
	 */
	public synchronized boolean loadInternalConfig(String configFileName, CommParamType type) {
		boolean config = false;
		// Any other type, including null, throws rather than returning false; this call builds its
		// own loader instead of using the field.
		if (CommParamType.TYPE_AUDIOJACK == type) {
			// A failed load leaves the previous values in place.
			AudioCommParam loaded = (AudioCommParam) new CommParamLoader("audio").LoadFromResource(configFileName);
			if (loaded != null) {
				audioParam = loaded;
				config = true;
			}
		}
		else {
			throw new UnsupportedOperationException("TYPE_BLUETOOTH not support this config load method.");
		}

		return config;
	}
	
	/**
	 * 加载文件系统中的参数配置
	 * 
	 * @param commParamName	参数文件名
	 * @return	是否加载成功
	 */
	public synchronized boolean load(String commParamName) {
		// Always treats the file as audio parameters, whatever paramType is.
		boolean config = false;
		// Same as above: a null result keeps the current audio parameters.
		AudioCommParam loaded = (AudioCommParam) loader.LoadFromFileSystem(commParamName);
		if (loaded != null) {
			audioParam = loaded;
			config = true;
		}
		
		return config;
	}

	/**
	 * 保存当前参数配置到文件系统
	 * 注意:加载参数文件只为对参数对象赋初值,而不修改存储文件中的参数
	 *     修改文件参数只能通过调用save方法实现
	 * @param commParamName	参数文件名
	 * @return 是否保存成功
	 */
	public synchronized boolean save(String commParamName) {
		// Only audio parameters are ever written.
		if (audioParam == null) {
			return false;
		}
		return loader.SaveToFileSystem(commParamName, audioParam);
	}

}
