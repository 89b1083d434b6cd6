/*
 * Round-trips a payload through FrameUtil's Bluetooth framing. packData re-initialises FrameUtil
 * before each pack, so every frame starts from the same send number. Unpacking reads the frame
 * back from a byte stream. unpackError expects unpacking a damaged frame to throw a
 * FrameParseException and hands back its error type.
 */
package com.landicorp.liu.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth frames: PackBluetoothFrame's bytes read back by UnPackBluetoothFrame. */
@RunWith(RobolectricTestRunner.class)
public class FrameUtilTest {

    private static byte[] packData(byte... data) {
        // The second argument seeds the send frame number. The packed frame carries that 0x10, and
        // unpacking reports it through getFrameNum.
        FrameUtil.init(2048, (short) 0x10, (short) 0, (byte) 0x01);
        // The list is raw because CommData takes its payload as a list of boxed Byte values, one
        // per data byte.
        List list = new ArrayList();
        for (byte b : data) {
            list.add(Byte.valueOf(b));
        }
        return FrameUtil.PackBluetoothFrame(new CommData((byte) 'D', list)).toByteArray();
    }

    /**
     * Returns the parse error type. Any other exception fails on the instanceof check, and a frame
     * that unpacks without error fails through fail().
     */
    private static int unpackError(byte[] frame) {
        try {
            FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(frame), 1000);
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof FrameParseException);
            return ((FrameParseException) e).getErrorType();
        }
        fail("frame accepted");
        // fail() throws, so this return is never reached; it only satisfies the compiler.
        return 0;
    }

    @Test
    public void packedFrameUnpacksToSameData() {
        byte[] frame = packData((byte) 0x01, (byte) 0xA5, (byte) 0x7F);
        // Three data bytes plus eight bytes of framing, so an 11-byte frame.
        assertEquals(3 + 8, frame.length);

        CommData got = FrameUtil.UnPackBluetoothFrame(new ByteArrayInputStream(frame), 1000);

        assertEquals('D', got.getType());
        assertEquals(0x10, got.getFrameNum());
        assertEquals(3, got.getData().size());
        byte[] data = new byte[3];
        for (int i = 0; i < 3; i++) {
            data[i] = (Byte) got.getData().get(i);
        }
        assertArrayEquals(new byte[] {0x01, (byte) 0xA5, 0x7F}, data);
        // the send number advances by 8 for the next frame
        assertEquals(0x18, FrameUtil.getSendFrameNumber());
    }

    @Test
    public void wrongLrcOrEtxIsRefused() {
        byte[] frame = packData((byte) 0x31, (byte) 0x32);
        // Flips the low bit of the second-to-last byte, which the expected error type marks as the
        // LRC.
        frame[frame.length - 2] ^= 0x01;
        assertEquals(FrameUtil.FRAME_LRC_ERROR, unpackError(frame));

        // The frame is packed afresh so that only the last byte differs, and the result is a
        // distinct ETX error rather than an LRC error.
        frame = packData((byte) 0x31, (byte) 0x32);
        // Replaces the final byte, the ETX, with a wrong value.
        frame[frame.length - 1] = 0x17;
        assertEquals(FrameUtil.FRAME_ETX_ERROR, unpackError(frame));
    }
}
