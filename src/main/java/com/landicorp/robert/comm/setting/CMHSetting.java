/*
 * CSetting variant that supplies MHEncodeMonoWithArouse and MHMonoPlayThread, with its own
 * defaults when no parameters are given.
 */
package com.landicorp.robert.comm.setting;

import com.landicorp.robert.comm.encode.Encode;
import com.landicorp.robert.comm.encode.MHEncodeMonoWithArouse;
import com.landicorp.robert.comm.link.MHMonoPlayThread;
import com.landicorp.robert.comm.link.PlayThread;

/**
 * MH通讯配置信息
 */
public class CMHSetting extends CSetting 
{
	public CMHSetting(AudioCommParam param) 
	{
		super(param);
	}
	
	@Override
	public Encode getEncode() 
	{
		return new MHEncodeMonoWithArouse(this);
	}
	@Override
	public PlayThread getPlayThread()
	{
		return new MHMonoPlayThread(this);
	}
	
	@Override
	public void initSetting(AudioCommParam param) 
	{
		// Runs from the CSetting constructor via super(param); a null param gets frame length 236,
		// volume 0.4, send baud 2500 and voltage 0, the rest from AudioCommParam defaults.
		if(param == null)
		{
			param = new AudioCommParam();
			
			param.XCP_setFrameLength((short)236);
			param.XCP_setSendVolume((float) 0.4);
			param.XCP_setSendBaud((short) 2500);
			param.XCP_setVoltage((short) 0);
		}
		
		super.initSetting(param);
	}
}
