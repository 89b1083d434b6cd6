/*
 * Turns bytes into 16-bit interleaved stereo PCM samples in which each bit becomes a sine segment:
 * a 1 is a full period and a 0 a half period, each moduleWidth sample pairs long. Only even
 * indices carry the signal, and every odd index receives zero. EncodeData writes a lead of eight
 * zero bytes plus HEAD, then the payload, then eight zero trailer bytes. LengthOfEncodeData gives
 * the matching sample count so callers can size buf. Each bit's waveform is picked from two phase
 * variants by the sign of the previous even sample, so consecutive segments join without a jump.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

/*
 *  Mark-High    Sine编码（双声道交错，只写偶数采样点）
 *  1 -> 一个完整的正弦周期
 *  0 -> 半个正弦周期
 */


public class MHEncode extends Encode {
	
	//二进制编码
	public static final int BIT0 = 0;
	public static final int BIT1 = 1;
	//头字节
	protected static final byte HEAD = (byte) 0xC9;
	//比特1的两种起始相位的波形
	protected short [] bit1_1 = null;
	protected short [] bit1_2 = null;

	//比特0的两种起始相位的波形
	protected short [] bit0_1 = null;
	protected short [] bit0_2 = null;
	
	protected int playBaudRate = 0;//波特率
	protected int playSampleRate = 0;//采样率
	protected int moduleWidth = 0;//一个波特的采样长度
	
	public MHEncode(CSetting setting)
	{
		this.playBaudRate = setting.getPlayBaudRate();
		this.playSampleRate = setting.getPlaySampleRate();
		// Integer division, e.g. 44100 / 4410 = 10 points per bit per channel; a rate below the
		// baud gives 0, which initWaveBuffer rejects, and a baud of 0 throws ArithmeticException.
		moduleWidth = playSampleRate / playBaudRate;//一个波特的采样长度
		
		// Overridable call from the constructor: a subclass override runs here, before that
		// subclass's own constructor body.
		initWaveBuffer(moduleWidth);
	}
	
	//辅助编辑函数：按上一个同声道采样点的正负选择波形
	protected int ACEncodeBit( short[] iBuf , int iOffset , int iData )
    {
        int iRet = iOffset;
        if( iData != 0 ) 
        {
        	short[] curFirstWave = bit1_1;	//先指向第一种波形
            // With iRet 0 or 1 there is no earlier sample on this channel, so bit1_1 is kept; a
            // previous sample of exactly 0 also counts as not positive.
            if(iRet > 1 ) 
            {
                if( iBuf[iRet - 2] > 0 )	//判断同声道上一个采样点是否为正
                {
                	curFirstWave = bit1_2;//如果是正，就改为另一种相位的波形
                }
            }
            // Copies 2 * moduleWidth entries, zeros in the odd slots included; buf must have that
            // room past iRet or arraycopy throws.
            System.arraycopy(curFirstWave, 0, iBuf, iRet, curFirstWave.length);
            iRet += curFirstWave.length;
        }
        else
        {
        	short[] curFirstWave = bit0_1;
            if( iRet > 1 )
            {
               if( iBuf[iRet - 2] > 0 )
               {
               		curFirstWave = bit0_2;
               }
            }
            System.arraycopy(curFirstWave, 0, iBuf, iRet, curFirstWave.length);
            iRet += curFirstWave.length;
        }
        return iRet;
    }
  
	//辅助编辑函数：一个字节分拆成8bit（高位在前），并调用"辅助编辑函数"
    protected int ACEncodeByte( short[] iBuf , int iOffset , byte iData )
    {
        int iRet = iOffset;

        byte iDataTmp = iData;

        if( iBuf == null )
        {
            return iRet;
        }

        // Most significant bit first, e.g. 0x05 yields 0,0,0,0,0,1,0,1.
        for( int i = 7 ; i >= 0 ; i-- )
        {
            // Masking with 0x01 after the shift drops the sign-extended high bits of negative
            // bytes.
            iDataTmp = (byte)((iData >> i) & 0x01);
            iRet = ACEncodeBit( iBuf , iRet , iDataTmp );
        }
        return iRet;
    }
    //辅助编辑函数：调用一堆字节，调用（调用"辅助编辑函数"）
    protected int ACEncodeByteStream( short[] iBuf , int iOffset , byte[] pbyBUf , int iLen )
    {
        int iRet = iOffset;

        if( iBuf == null )
        {
            return iRet;
        }

        // The count comes from iLen, not pbyBUf.length, so iLen must not exceed the array length.
        for( int i = 0 ; i < iLen ; i++ )
        {
            iRet = ACEncodeByte( iBuf , iRet , pbyBUf[i] );
        }
        return iRet;
    }
    //Mute。静音
    protected int ACEncodeMuteStream( short[] iBuf , int iOffset , int iLen )
    {
        int iRet = iOffset;
        // iLen counts individual samples, not pairs, so both channels are zeroed.
        for( int i = iLen ; i > 0 ; i-- )
        {
            iBuf[iRet++] = 0;
        }
        return iRet;
    }
    
    //头信息编码
    protected int FillLeadGuideData( short[] buf , int oft)
    {
        int iDataLen = 8;
        // A fresh byte array is all zeros, giving 64 half-period segments whose level flips each
        // bit.
        byte[] Data = new byte[iDataLen];

        oft = ACEncodeByteStream( buf , oft , Data , iDataLen );//8个00

        //引导头共9个字节，最后一个是包头
        byte[] HeadData = new byte[1];

        HeadData[0] = HEAD;   //包的头信息
        oft = ACEncodeByteStream( buf , oft , HeadData , 1 );

        return oft;
    }

    //尾信息编码
    protected int FillBackGuideData( short[] buf , int oft )
    {
        int iDataLen = 8;

        byte[] Data = new byte[iDataLen];//8个00

        oft = ACEncodeByteStream(buf  , oft , Data , iDataLen );
        return oft;
    }



    //辅助：给这个类提供点吃的
    protected void initWaveBuffer(int iModuleSize) {
        if (iModuleSize < 2) {
            throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + iModuleSize + "]");
        }
        // Two entries per point, the even one for this channel and the odd one left at 0, e.g.
        // moduleWidth 10 gives 20 entries.
        final int iModuleCount = iModuleSize<<1;	//*2

        // bit1_1 starts at -MAX and bit1_2 at +MAX; a full period ends near its start, so a 1
        // keeps the level, while the chosen variant always starts on the side of the previous
        // sample.
        bit1_1 = new short[iModuleCount];
        bit1_2 = new short[iModuleCount];

        // Half-period variants go from -MAX to about +MAX (bit0_1) or the reverse (bit0_2), so
        // each 0 flips the level.
        bit0_1 = new short[iModuleCount];
        bit0_2 = new short[iModuleCount];

        //意思是：这2个是 1的 正(负)值到正(负)值
        for (int i = 0; i < iModuleCount; i += 2) {//(点和静音2个点，所以跨度是2)
                                            //一个完整的正弦波
            bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.75 + 2 * Math.PI * ((double) i / iModuleCount)));//从75%到125%到75%
            bit1_2[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.25 + 2 * Math.PI * ((double) i / iModuleCount)));//从25%到75%到25%
        }

        //意思是：这2个是 0的 正(负)值到负(正)值
        for (int i = 0; i < iModuleCount; i += 2) {
                                            //半个正弦波
            bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.75 + Math.PI * ((double) i / iModuleCount)));//从75%到125%
            bit0_2[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * 0.25 + Math.PI * ((double) i / iModuleCount)));//从25%到75%
        }
    }


    //子类按规则吃
	public int EncodeData(short[] buf, int offset, byte[] pbyDataBuf, int iLen)  //buf是输出，其他是输入
	{
		int iRet = offset;
		
		if( buf != null )
        {
           	// Each step returns the next free index, which feeds the following step.
           	iRet = FillLeadGuideData( buf , offset );		//头信息
           	iRet = ACEncodeByteStream( buf , iRet , pbyDataBuf , iLen );
            iRet = FillBackGuideData  ( buf , iRet );		//尾信息
        }
		return iRet;
	}
	//算
	public int LengthOfEncodeData(byte[] pbyDataBuf)
	{
		//(9字节引导头 + 数据 + 8字节尾) * 8位 * 每位采样长度 * 2个声道
		//编码数据长度，按采样率来
		int iRet = ( 9 + pbyDataBuf.length + 8 ) << 3;
		// Example with 3 payload bytes and moduleWidth 10: (9 + 3 + 8) * 8 = 160 bits, times 10 =
		// 1600, doubled for two channels = 3200 samples.
		iRet *= moduleWidth;
		iRet <<= 1;
		
		return iRet;	
	}
	//吃静音
	public int EncodeMuteStream(short[] buf, int offset, int iLen)
	{
		// Subclasses that override ACEncodeMuteStream change what this writes.
		return ACEncodeMuteStream(buf , offset , iLen);
	}

}
