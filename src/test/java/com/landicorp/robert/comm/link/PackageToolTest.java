/*
 * Checks the audio link's packet layer with two PackageTool instances. The sender splits a payload
 * into numbered packs. The receiver takes them one at a time through AddPack and only gives back
 * the payload once the last pack has arrived. Repeated and corrupted packs come back as negative
 * codes.
 */
package com.landicorp.robert.comm.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The audio link's frames: PackageTool splits a payload and another PackageTool rejoins it. */
public class PackageToolTest {

    private static byte[] payload(int n) {
        byte[] data = new byte[n];
        for (int i = 0; i < n; i++) {
            // The multiplier wraps when cast to byte, so the payload varies and a misplaced or
            // dropped chunk changes the result.
            data[i] = (byte) (i * 7);
        }
        return data;
    }

    private static PackageTool sender(byte[] data) {
        // With 256 as the constructor argument, a 600-byte payload splits as 256, 256 and 88. That
        // gives three packs, and the third pack's frame length is 88.
        PackageTool tool = new PackageTool(256);
        tool.SetPackNum((short) 5);
        tool.PackData((byte) 'D', data);
        return tool;
    }

    @Test
    public void splitPayloadIsRejoined() {
        byte[] data = payload(600);
        PackageTool sender = sender(data);
        assertEquals(3, sender.GetPackCount());
        assertEquals(88, sender.GetPackByIndex(2).getFrameLength());

        PackageTool receiver = new PackageTool();
        // -10 means the pack was accepted but more are expected; UnPackData stays null until the
        // last one arrives.
        assertEquals(-10, receiver.AddPack(sender.GetPackByIndex(0).getPackData()));
        assertEquals(-10, receiver.AddPack(sender.GetPackByIndex(1).getPackData()));
        assertNull(receiver.UnPackData());
        assertEquals(0, receiver.AddPack(sender.GetPackByIndex(2).getPackData()));
        assertArrayEquals(data, receiver.UnPackData());
    }

    @Test
    public void badSequenceLrcOrRepeatIsRefused() {
        // A 300-byte payload gives two packs, so pack 1 is the last one.
        PackageTool sender = sender(payload(300));
        PackageTool receiver = new PackageTool();
        receiver.AddPack(sender.GetPackByIndex(0).getPackData());
        // the same frame again counts as a repeat
        assertEquals(-11, receiver.AddPack(sender.GetPackByIndex(0).getPackData()));

        // Cloned so that corrupting the bytes cannot alter the sender's own copy.
        byte[] last = sender.GetPackByIndex(1).getPackData().clone();
        // XOR with 0x55 changes the second-to-last byte, the LRC position, and AddPack rejects the
        // pack with -4.
        last[last.length - 2] ^= 0x55;
        assertEquals(-4, receiver.AddPack(last));
        // After the rejected last pack, the receiver does not count the payload as unpacked.
        assertFalse(receiver.IsUnPack());
    }
}
