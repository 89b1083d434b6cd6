/*
 * Protocol encoder that puts the same signal on both stereo channels. After each waveform is
 * built, every even sample is copied into the odd slot after it, so left and right in the
 * interleaved output are identical. Bit phase selection still reads iBuf[iRet - 2], the same
 * channel.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

//JOB:两个声道相同的立体声编码。
public class MHEncodeForProtocolWithSameStereo extends MHEncodeForProtocol
{
    public MHEncodeForProtocolWithSameStereo(CSetting setting)
    {
        super(setting);
    }

    //吃 双声道：把偶数采样点复制到后面的奇数采样点
    protected void initWaveBuffer(int iModuleSize)
    {
        // Invoked from MHEncode's constructor, so the copy is done before any encoding; the arrays
        // have even length, so i + 1 stays in range.
        super.initWaveBuffer(iModuleSize);
        int i = 0;

        //第0 2 4等，扩成 0 0 2 2 4 4
        i = 0;
        while (i < this.bit1_1.length)
        {
            this.bit1_1[(i + 1)] = this.bit1_1[i];
            i += 2;
        }
        i = 0;
        while (i < this.bit1_2.length)
        {
            this.bit1_2[(i + 1)] = this.bit1_2[i];
            i += 2;
        }
        i = 0;
        while (i < this.bit0_1.length)
        {
            this.bit0_1[(i + 1)] = this.bit0_1[i];
            i += 2;
        }
        i = 0;
        while (i < this.bit0_2.length)
        {
            this.bit0_2[(i + 1)] = this.bit0_2[i];
            i += 2;
        }
    }



    //启动波形也复制到两个声道
    protected void buildLaunchWave(CSetting setting)
    {
        // The launch array has length 2 * waveCount, which is even, so i + 1 never runs past the
        // end.
        super.buildLaunchWave(setting);
        int i = 0;
        while (i < this.mSquareWaveForLaunch.length)
        {
            this.mSquareWaveForLaunch[(i + 1)] = this.mSquareWaveForLaunch[i];
            i += 2;
        }
    }
}
