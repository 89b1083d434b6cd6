/*
 * Extends the stereo sine encoder so that a frame whose second byte is 0x50 is preceded by a block
 * of encoded zero bytes lasting about LAUNCH_DURATION_TIME milliseconds at the play baud rate. The
 * block is built once in the constructor and copied in by EncodeData. LengthOfEncodeData adds its
 * length under the same test, so the two conditions must stay in step.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//JOB:协议编码。当第二个字节为0x50时，在数据前加一段启动波形
public class MHEncodeForProtocol extends MHEncode {

	protected short[] mSquareWaveForLaunch = null;
	
	protected static final int LAUNCH_BAUND_RATE = 2400;
	protected static final int LAUNCH_DURATION_TIME = 100;
	
	public MHEncodeForProtocol(CSetting setting )
	{
		super(setting);
		// Runs after the parent constructor, so moduleWidth and the bit waveforms already exist.
		buildLaunchWave(setting);
	}

	//JOB:搞一个 长为 (波特率 * 0.1) 位的最小字节串(默认填充0)
	//说白了，就是 响一会(100ms)
	protected void buildLaunchWave(CSetting setting)
	{
		int baudRate = setting.getPlayBaudRate();
		
		// Example baud 4410: 441 bits, rounded up to 56 bytes (448 bits), 448 * 10 = 4480 points
		// per channel, array length 8960.
		int baudRateCountInt = (int) (baudRate * (double) LAUNCH_DURATION_TIME / 1000);
		int bytesCount = (baudRateCountInt + 7) / 8;
		
		int waveCount = (bytesCount << 3) * moduleWidth;
		byte[] data = new byte[bytesCount];
		
		mSquareWaveForLaunch = new short[(int) (waveCount << 1)];
		
		ACEncodeByteStream(mSquareWaveForLaunch, 0, data, data.length);
	}
	
	//写入那个数组
	protected int EncodeLaunchWave(short[] buf, int offset , int iLen)
	{
		// buf needs room for the whole block past offset.
		System.arraycopy(mSquareWaveForLaunch, 0, buf, offset, mSquareWaveForLaunch.length);
        return offset + mSquareWaveForLaunch.length;
	}

    @Override
    public int EncodeData(short[] buf, int offset, byte[] pbyDataBuf , int iLen) {

        // JOB:只有当第二个数据=0x50了，先发启动波形
    	if( pbyDataBuf.length >= 2 && pbyDataBuf[1] == 0x50)
    	{
    		// The returned index becomes the start of the lead data, so the block sits directly
    		// before it.
    		offset = EncodeLaunchWave(buf, offset , iLen);
    	}

        //LOGIC:再由父类编码头、数据和尾
        return super.EncodeData(buf, offset, pbyDataBuf , iLen);
    }

    //这是编码长度
    public int LengthOfEncodeData(byte [] pbyDataBuf)
    {
        //当第二个数据是0x50的时候，才加上启动波形的长度
        int iRet = 0;
        if( pbyDataBuf.length >= 2 && pbyDataBuf[1] == 0x50)
        {
            // Same condition as EncodeData; without it the computed length would not match the
            // samples written.
            iRet = mSquareWaveForLaunch.length;
        }

        return iRet + super.LengthOfEncodeData(pbyDataBuf);
    }
	
}
