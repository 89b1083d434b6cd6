/*
 * Feeds the audio decoder a signal built by SquareEncode and checks both decoding layers. The
 * first test writes 3000 samples of seeded noise, then the encoded packet, then 100 silent
 * samples. It splits that wave mid-frame into two DecodeDataStream calls, so the decoder must
 * carry partial-frame state between calls. The second test calls Bit2Frame directly with two
 * hand-built 11-bit groups.
 */
package com.landicorp.robert.comm.decode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.robert.comm.encode.SquareEncode;
import com.landicorp.robert.comm.setting.CSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.SquareDecodeStandIn;

/**
 * Bit2Frame turns the decoder's 11-bit groups into bytes; DecodeDataStream finds the frames in the
 * recorded chunks (the native decoder standing in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SquareDecodeStandIn.class)
public class SquareDecodeTest {

    @Test
    public void aFrameAfterNoiseIsFoundWhenItsChunkEndsMidFrameAndTheNextBringsTheRest() {
        CSetting setting = new CSetting();
        SquareEncode encode = new SquareEncode(setting);
        byte[] packet = {0x02, 'D', 0x00, 0x08, 0x00, 0x02, (byte) 0x90, 0x00, (byte) 0xC6, 0x03};
        // Sized as noise plus the encoded packet plus a 100-sample tail of zeros after it.
        short[] wave = new short[3000 + encode.LengthOfEncodeData(packet) + 100];
        // Seed 1 makes the noise, drawn from -10000 to 10000, the same on every run.
        Random noise = new Random(1);
        for (int i = 0; i < 3000; i++) {
            wave[i] = (short) (noise.nextInt(20001) - 10000);
        }
        // Encodes the packet starting at sample 3000, right after the noise.
        encode.EncodeData(wave, 3000, packet, packet.length);
        SquareDecode decode = new SquareDecode();
        decode.InitDecoder(setting);
        // The cut falls halfway through the encoded packet, so neither chunk holds a whole frame.
        int cut = 3000 + encode.LengthOfEncodeData(packet) / 2;

        // The first chunk yields no frame; the decoder must keep what it has seen so the second
        // chunk completes the frame.
        assertEquals(0, decode.DecodeDataStream(Arrays.copyOfRange(wave, 0, cut)));
        assertEquals(1, decode.DecodeDataStream(Arrays.copyOfRange(wave, cut, wave.length)));
        // the packet, then the encoder's ten 0x05 pad bytes
        byte[] frame = decode.GetDecodeResult();
        // Only the leading packet.length bytes are compared, because the decoded frame also
        // carries the ten pad bytes.
        assertArrayEquals(packet, Arrays.copyOf(frame, packet.length));
        assertEquals(packet.length + 10, frame.length);
    }

    @Test
    public void wholeGroupsOfElevenBitsGiveBytes() {
        // 0x05 then 0x80: start 0, eight data bits LSB first, parity, stop 1
        byte[] bits = {0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1,
                       0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1};
        List frame = new ArrayList();

        // In 0x05 the data bits 1,0,1,0,0,0,0,0 read LSB first give 0b101, and the parity bit is
        // 0. In 0x80 the data bits give 0b10000000, and the parity bit is 1. In both groups the
        // ones among data and parity come to an even count.
        assertEquals(SquareDecode.SUCCESS, SquareDecode.Bit2Frame(bits, bits.length, frame));
        assertEquals(2, frame.size());
        assertEquals((byte) 0x05, frame.get(0));
        assertEquals((byte) 0x80, frame.get(1));
    }
}
