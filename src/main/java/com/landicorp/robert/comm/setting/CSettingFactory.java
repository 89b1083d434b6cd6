/*
 * Static factories that build a CSetting or CMHSetting from a given AudioCommParam, or, when none
 * is given, from parameters that CommParamLoader reads from a classpath XML resource under the
 * audio tag. F2FCreate also logs its argument, the resource path and the resulting setting.
 */
package com.landicorp.robert.comm.setting;

import android.os.Build;

import com.landicorp.util.Logger;

/**
 *CSettingFactory：工厂类  通过该工厂可以完成通信参数的载入，以及通信对象的创建
 */

public class CSettingFactory 
{
	
	public static final String TAG_AUDIO_STRING = "audio";//读取配置文件中audio标签下的所有子标签
	public static final String PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/CommParams.xml";
	public static final String MH_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/MHCommParams.xml";
	public static final String RP170C_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP170CommParams.xml";
	public static final String M15_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/M15CommParams.xml";
	public static final String RP450_PATH_RESOURCE_STRING = "com/landicorp/robert/comm/setting/RP450CommParams.xml";
	
	/**
	 * Read once when the class is initialised, from the device's Build values.
	 */
	public static final String mBrand = Build.BRAND;
	public static final String mModel = Build.MODEL;
	public static final String mManufacturer = Build.MANUFACTURER;
	
	/**
	 * 实例化CMHSetting的设置对象
	 * @param param
	 * @return
	 */
	public static CSetting MHCreate(AudioCommParam param)
	{			
		if(param==null){
			CommParamLoader	loader = new CommParamLoader(TAG_AUDIO_STRING);
			// The loader result is cast to AudioCommParam; if it is null, CMHSetting.initSetting
			// substitutes its own defaults.
			param = (AudioCommParam) loader.LoadFromResource(MH_PATH_RESOURCE_STRING);
		}
		CSetting setting = new CMHSetting(param);
		return setting;	
	}
	
	/**
	 * 实例化CSetting的设置对象
	 * @param param
	 * @return
	 */
	public static CSetting F2FCreate(AudioCommParam param)
	{
		Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate argument = "+param);
		if(param==null)
		{
			String path = PATH_RESOURCE_STRING;
			
			Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate path = "+path);
			
			CommParamLoader	loader = new CommParamLoader(TAG_AUDIO_STRING);
			param = (AudioCommParam) loader.LoadFromResource(path);
		}
		
		// A null param here falls back to AudioCommParam defaults inside CSetting.initSetting; a
		// frame length below 64 throws IllegalArgumentException to the caller.
		CSetting setting = new CSetting(param);
		
		Logger.shareInstance().writeLog("I-CSettingFactory.txt", "F2FCreate setting = "+setting);
		return setting;
	}
}
