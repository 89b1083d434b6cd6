/*
 * Mono encoder that places a block of encoded zero bytes, about 100 ms long, before every frame,
 * whatever the data. The block is built once in the constructor, and EncodeData and
 * LengthOfEncodeData both always include it.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class MHEncodeMonoWithArouse extends MHEncodeMono {
	protected short[] mSquareWaveForLaunch = null;

    protected static final int LAUNCH_BAUND_RATE = 2400;
    protected static final int LAUNCH_DURATION_TIME = 100;	//100ms

    public MHEncodeMonoWithArouse(CSetting setting) {
        super(setting);
        // Needs moduleWidth and the bit tables, which the parent constructor has already set up.
        buildLaunchWave(setting);
    }

    // 生成一段100ms的唤醒波形（全0字节编码）
    protected void buildLaunchWave(CSetting setting) {
    	int baudRate = setting.getPlayBaudRate();

        // Example baud 4410: 441 bits, rounded up to 56 bytes, 448 * 10 = 4480 samples.
        int baudRateCountInt = (int) (baudRate * (double) LAUNCH_DURATION_TIME / 1000);
        int bytesCount = (baudRateCountInt + 7) / 8;
        int waveCount = (bytesCount << 3) * moduleWidth;
        byte[] data = new byte[bytesCount];

        mSquareWaveForLaunch = new short[waveCount];          //单声道，不乘2

        // Zero bytes flip the level on every bit, so the block is a run of half-period segments.
        ACEncodeByteStream(mSquareWaveForLaunch, 0, data, data.length);
    }

    // 填充信号数据
    protected int EncodeLaunchWave(short[] buf, int offset , int iLen) {
        System.arraycopy(mSquareWaveForLaunch, 0, buf, offset, mSquareWaveForLaunch.length);
        return offset + mSquareWaveForLaunch.length;
    }

    @Override
    public int EncodeData(short[] buf, int offset, byte[] pbyDataBuf , int iLen) {
    	// 每次都先写入唤醒波形
        offset = EncodeLaunchWave(buf, offset,  iLen);
        return super.EncodeData(buf, offset, pbyDataBuf  , iLen );
    }

    @Override
    public int LengthOfEncodeData(byte[] pbyDataBuf) {
        // Always counted, matching the unconditional write in EncodeData.
        int iRet = mSquareWaveForLaunch.length;

        return iRet + super.LengthOfEncodeData(pbyDataBuf);
    }
}
