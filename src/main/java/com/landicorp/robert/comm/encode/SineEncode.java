/*
 * Fills the bit waveform tables with sine shapes: a 1 is one full period starting at zero, a 0 is
 * half a period, and each is moduleWidth samples long. The _2 variants are the negated _1
 * waveforms.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class SineEncode extends SquareEncode {


    public SineEncode(CSetting setting )
    {
        super(setting);
    }

    //比特1为一个完整的正弦周期，比特0为半个正弦周期；_2为反相的波形
    protected void initWaveBuffer( int iModuleSize )
    {

        // At least 4 samples per bit are required.
        if (iModuleSize < 4) {
            throw new IllegalArgumentException("SineEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + iModuleSize + "]");
        }

        // Example for 4 samples: bit1_1 = {0, 32767, 0, -32767} and bit1_2 is its negation.
        bit1_1 = new short[iModuleSize];
        bit1_2 = new short[iModuleSize];

        // Example for 4 samples: bit0_1 = {0, 23169, 32767, 23169}; every value lies within
        // ±32767, so negation stays in short range.
        bit0_1 = new short[iModuleSize];
        bit0_2 = new short[iModuleSize];

        //一个完整的正弦波NORMAL
        for (int i = 0; i < iModuleSize; i++) {
            // 0 ~ 2pi
            bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * ((double) i / iModuleSize)));
            // 反相
            bit1_2[i] = (short) (-bit1_1[i]);
        }

        //半个正弦波
        for (int i = 0; i < iModuleSize; i++) {
            // 0 ~ pi
            bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(Math.PI * ((double) i / iModuleSize)));
            // 反相
            bit0_2[i] = (short) (-bit0_1[i]);
        }
    }


}
