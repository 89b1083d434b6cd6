/*
 * Single-channel variant: waveforms hold one sample per point, bit selection checks the sample
 * just before the write position, and LengthOfEncodeData drops the factor of two. Lead, payload
 * and trailer framing still come from the inherited EncodeData, which reaches these overrides
 * through dynamic dispatch.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//JOB:编码以单声道为基准
public class MHEncodeMono extends MHEncode {

	public MHEncodeMono(CSetting setting) {
		super(setting);
	}

	protected void initWaveBuffer(int iModuleSize ) {
		
		// Same lower bound as the stereo table builder.
		if (iModuleSize < 2) {
            throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + iModuleSize + "]");
        }
		
		//JOB:跟父类思路是差不多的(双声道则是*2)
		bit1_1 = new short[(int) (iModuleSize)];
		bit1_2 = new short[(int) (iModuleSize)];
		bit0_1 = new short[(int) (iModuleSize)];
		bit0_2 = new short[(int) (iModuleSize)];
		
		// Same phases as the stereo tables: bit1_1 starts at -MAX and bit1_2 at +MAX, so a 1 keeps
		// the level and a 0 flips it.
		for (int i = 0; i < iModuleSize; i++) 
		{
			bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.75 + 2 * Math.PI * ((double) i / iModuleSize)));
			bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.25 + 2 * Math.PI * ((double) i / iModuleSize)));
		}
		for (int i = 0; i < iModuleSize; i++) 
		{
			bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.75 + Math.PI * ((double) i / iModuleSize)));
			bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.25 + Math.PI * ((double) i / iModuleSize)));
		}
	}

	//JOB:单声道的，没有隔开的采样点，所以看前一个采样点的正负
	protected int ACEncodeBit( short[] iBuf , int iOffset , int iData )
	{
		int iRet = iOffset;

		if( iData != 0 )
		{	
			short[] curFirstWave = bit1_1;
			// At offset 0 there is no previous sample, so the default variant is used.
			if( iRet > 0 )
			{
				if( iBuf[iRet - 1] > 0 )
				{
					curFirstWave = bit1_2;
				}
			}
			System.arraycopy(curFirstWave, 0, iBuf, iRet, curFirstWave.length);
			iRet += curFirstWave.length;
		}
		else
		{
			short[] curFirstWave = bit0_1;
			if( iRet > 0 )
			{
				if( iBuf[iRet - 1] > 0 )
				{
					curFirstWave = bit0_2;
				}
			}
			System.arraycopy(curFirstWave, 0, iBuf, iRet, curFirstWave.length);
			iRet += curFirstWave.length;
		}

		return iRet;
	}
	
	//JOB:头部信息 8个00 0xC9
	protected int FillLeadGuideData( short[] buf  , int oft )
	{
		// Produces the same sequence as the inherited lead: eight zero bytes, then HEAD.
		int iDataLen = 8;
		byte[] Data = new byte[iDataLen];
		oft = ACEncodeByteStream( buf , oft , Data , iDataLen );

		//引导头共9个字节，最后一个是包头
		byte[] HeadData = new byte[1];

		HeadData[0] =  HEAD;   //包的头信息
		oft = ACEncodeByteStream( buf  , oft , HeadData , 1 );
		return oft;
	}

	//JOB:单声道的编码长度，不乘2
	public int LengthOfEncodeData(byte[] pbyDataBuf)
	{
		//编码数据长度，按采样率来
		int iRet = ( 9 + pbyDataBuf.length + 8 ) << 3;
		// Example with 3 payload bytes and moduleWidth 10: 160 bits * 10 = 1600 samples.
		iRet *= moduleWidth;
		return iRet;
	}
}
