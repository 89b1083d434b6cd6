/*
 * Mono counterpart of the protocol encoder: a frame whose second byte is 0x50 gets a block of
 * encoded zero bytes, about a tenth of a second long, placed before its lead. The block is encoded
 * once in the constructor, and its length is added by LengthOfEncodeData under the same test.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//JOB:之前的protocal用 2声道，单声道可以用这个
public class MHEncodeMonoForProtocol extends MHEncodeMono
{
    protected short[] mSquareWaveForLaunch = null;
    protected static final int LAUNCH_BAUND_RATE = 2400;
    protected static final int LAUNCH_DURATION_TIME = 100;


    public MHEncodeMonoForProtocol(CSetting setting)
    {
        super(setting);
        // Runs after the parent constructor has set moduleWidth and the bit tables.
        buildLaunchWave(setting);
    }


    protected void buildLaunchWave(CSetting setting)
    {
        int baudRateCountInt = 0;
        int baudRate = setting.getPlayBaudRate();
        // A factor of 0.1 is 100 ms worth of bits, e.g. baud 4410 gives 441, rounded up to 56
        // bytes, which is 448 * 10 = 4480 samples.
        baudRateCountInt = (int)(baudRate * 0.1D);
        int bytesCount = (baudRateCountInt + 7) / 8;
        int waveCount = (bytesCount << 3) * this.moduleWidth;
        byte[] data = new byte[bytesCount];
        // Not doubled, since every point is a single mono sample.
        this.mSquareWaveForLaunch = new short[waveCount];
        ACEncodeByteStream(this.mSquareWaveForLaunch, 0, data, bytesCount);
    }

    protected int EncodeLaunchWave(short[] buf, int offset, int iLen ) {
        System.arraycopy(this.mSquareWaveForLaunch, 0, buf, offset,this. mSquareWaveForLaunch.length);
        return offset + this.mSquareWaveForLaunch.length;
    }


    public int EncodeData( short[] buf , int offset ,  byte[] pbyDataBuf, int iLen)
    {
        // 80 is 0x50, the same trigger value as in the stereo protocol encoder.
        if ((pbyDataBuf.length >= 2) && (pbyDataBuf[1] == 80)) {
            offset = EncodeLaunchWave(buf, offset, iLen);
        }
        return super.EncodeData(buf, offset, pbyDataBuf,iLen);
    }

    public int LengthOfEncodeData(byte[] pbyDataBuf)
    {
        int iRet = 0;
        if ((pbyDataBuf.length >= 2) && (pbyDataBuf[1] == 80)) {
            // Must use the same condition as EncodeData so the length matches what is written.
            iRet = this.mSquareWaveForLaunch.length;
        }
        return iRet + super.LengthOfEncodeData(pbyDataBuf);
    }
}
