/*
 * Stereo encoder that puts data on the even samples and a continuous sine on the odd samples of
 * the same region. EncodeData first encodes the frame through the parent, which leaves zeros in
 * the odd slots, then the overridden ACEncodeMuteStream overwrites those odd slots with
 * power_wave. Because of that override, the inherited EncodeMuteStream also writes the sine to odd
 * slots and leaves even samples as they were.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;
import com.landicorp.util.Logger;

public class MHPowerEncode extends MHEncode {
	
	public static final String LOG_FILENAME = "I-MHPowerEncode.txt";

	protected short[] powerAudioBuffer;
	protected short[] power_wave;			//供电正弦信号（只写奇数采样点）
	
	public MHPowerEncode(CSetting setting ){
		super(setting);
		powerAudioBuffer = null;
		power_wave = null;
		playSampleRate = setting.getPlaySampleRate();

        int iPowerBaud = 2400;

        // Example 44100 / 2400 = 18 points per period, so the tone is 44100 / 18 = 2450 Hz and
        // power_wave has 36 entries.
        int baudRateCount = playSampleRate/ iPowerBaud;

        power_wave = new short[baudRateCount * 2];

        for( int i = 0 ; i < power_wave.length ; i += 2 )
        {
            short iVal = 0;
            double x = Math.PI * 2 * ((double) i / ( baudRateCount * 2));
            iVal = (short) (Short.MAX_VALUE * Math.sin( x  ) );

            // Values go only into odd slots; the even entries stay 0 and are never read.
            power_wave[ i+1 ] = iVal;
        }
	}
	
	protected void initWaveBuffer( int iModuleSize )
	{
		super.initWaveBuffer(iModuleSize);
	}

    public int EncodeData( short[] buf , int offset , byte[] pbyDataBuf, int iLen)  //buf是输出，其他是输入
	{
        int iCalc = offset;
		offset = super.EncodeData( buf , offset , pbyDataBuf ,iLen);
        // iCalc keeps the start, so offset - iCalc is the count of samples the frame used.
        offset = ACEncodeMuteStream( buf , iCalc , offset - iCalc );
		return offset;
	}
	
	//JOB:在编码区域的奇数采样点上循环填充供电正弦信号
	protected int ACEncodeMuteStream( short[] buf , int offset , int iLen )
	{
		int iOffset = 0;
        int iRet = offset;
        // An odd length is only logged; filling still proceeds.
        if( ( iLen & 1 ) != 0 )
        {
        	Logger.shareInstance().writeLog( LOG_FILENAME , "ACEncodeMuteStream iLen is ODD." + iLen ) ;
        }
        iOffset = iRet;
        iRet = iRet + iLen;
        // Starts at offset + 1, which is the second channel when offset is even.
        iOffset = iOffset + 1;

        int iCyc = 1;
        while( iOffset < iRet )
        {
            // Wraps back to index 1 so the period repeats; each call restarts at the same phase.
            if( iCyc >= power_wave.length )
            {
            	iCyc = 1;	//JOB: 回到第一个奇数点
            }

            buf[iOffset] = power_wave[iCyc];//1 3 5 ...
            iOffset += 2;
            iCyc += 2;
        }
        // Returns offset + iLen even though only every second slot was written.
        return iRet;
	}

}
