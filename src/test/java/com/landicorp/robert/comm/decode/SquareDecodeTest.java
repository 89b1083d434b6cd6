package com.landicorp.robert.comm.decode;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Bit2Frame turns the decoder's 11-bit groups into bytes. */
public class SquareDecodeTest {

    @Test
    public void wholeGroupsOfElevenBitsGiveBytes() {
        // 0x05 then 0x80: start 0, eight data bits LSB first, parity, stop 1
        byte[] bits = {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1,
                       0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
        List frame = new ArrayList();

        assertEquals(SquareDecode.SUCCESS, SquareDecode.Bit2Frame(bits, bits.length, frame));
        assertEquals(2, frame.size());
        assertEquals((byte) 0x05, frame.get(0));
        assertEquals((byte) 0x80, frame.get(1));
    }
}
