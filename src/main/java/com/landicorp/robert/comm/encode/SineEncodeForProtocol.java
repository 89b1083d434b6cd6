/*
 * Gives the inherited protocol encoder sine-shaped bit tables: one full period starting at zero
 * for a 1, half a period for a 0, each moduleWidth samples long, with the _2 variants holding the
 * negated samples.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class SineEncodeForProtocol  extends SquareEncodeForProtocol {

    public SineEncodeForProtocol( CSetting setting ) {
        super(setting);
    }

    //JOB:比特1为一个完整的正弦周期，比特0为半个正弦周期；_2为反相的波形
    protected void initWaveBuffer(int iModuleSize)
    {
        // At least 4 samples per bit are required.
        if (iModuleSize < 4) {
            throw new IllegalArgumentException("SineEncodeForProtocol Exception:NOT SUPPORT ARGUMENTS [moduleWidth = " + iModuleSize + "]");
        }

        bit1_1 = new short[iModuleSize];
        bit1_2 = new short[iModuleSize];

        bit0_1 = new short[iModuleSize];
        bit0_2 = new short[iModuleSize];

        //1 = 0~2PI正弦，及其反相
        for (int i = 0; i < iModuleSize; i++) {
            // Example for 4 samples: {0, 32767, 0, -32767}; the smallest value is -32767, so the
            // negation below cannot overflow.
            bit1_1[i] = (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * ((double) i / iModuleSize)));
            bit1_2[i] = (short) (-bit1_1[i]);
        }

        // 0 = 0~PI正弦，及其反相
        for (int i = 0; i < iModuleSize; i++) {
            // Example for 4 samples: {0, 23169, 32767, 23169}, which is non-negative, so bit0_2 is
            // non-positive.
            bit0_1[i] = (short) (Short.MAX_VALUE * Math.sin(Math.PI * ((double) i / iModuleSize)));
            bit0_2[i] = (short) (-bit0_1[i]);
        }
    }


}
