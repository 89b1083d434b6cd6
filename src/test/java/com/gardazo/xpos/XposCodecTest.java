/*
 * Checks the xpos byte layer without a device. CommandFrame builds a frame and PacketReader reads
 * it back. A scripted CommunicationChannel feeds replies to receiveResult. ByteUtils and DesCipher
 * are checked on fixed values.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;

/** Frames, the channel's receive rules, byte conversions and DES. */
public class XposCodecTest {

    @Test
    public void frameCarriesLengthsAndChecksumAndParsesBack() {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        byte[] frame = new CommandFrame(0x10, 0x20, 60, data).getBytes();

        // 300 data bytes plus 10 framing bytes; the length field holds 306, four less than the
        // frame.
        assertEquals(310, frame.length);
        assertEquals(0x4D, frame[0]);
        assertEquals(306, ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF));
        // The checksum makes the XOR over the whole frame come out zero.
        assertEquals(0, ByteUtils.xorChecksum(frame, 0, frame.length));

        PacketReader reader = new PacketReader(new MessagePacket(frame));
        assertEquals(0x21, reader.getMsgType());
        assertEquals(0x10, reader.getStatusByte());
        assertEquals(0x20, reader.getCodeByte());
        assertEquals(60, reader.getSubType());
        assertEquals(300, reader.length());
        assertArrayEquals(ByteUtils.subBytes(data, 295, 5), reader.readBytes(295, 5));
        assertTrue(reader.isComplete());
        // The reader sees this change to frame, so one flipped bit makes the check fail.
        frame[100] ^= 1;
        assertFalse(reader.isComplete());
    }

    @Test
    public void receiveRejectsABadChecksumAndJoinsChunkedReplies() {
        byte[] corrupt = reply(0x24, "0102");
        corrupt[corrupt.length - 1] ^= 1;
        ScriptedChannel channel = new ScriptedChannel(corrupt);
        // A reply with a bad checksum yields null and leaves the channel aborted.
        assertNull(channel.receiveResult(1));
        assertTrue(channel.getAborted());

        // Two chunks of type 0x36 and a final 0x24 are joined into one reply with the final type
        // and all five data bytes; its raw bytes are those 5 plus 10 framing bytes.
        channel = new ScriptedChannel(reply(0x36, "0102"), reply(0x36, "0304"), reply(0x24, "05"));
        PacketReader joined = channel.receiveResult(1);
        assertEquals(0x24, joined.getMsgType());
        assertEquals("0102030405", ByteUtils.bytesToHex(joined.readBytes(0, joined.length())));
        assertEquals(5 + 10, joined.getRawBytes().length);
        // One write per 0x36 chunk, the first carrying 0x36 at offset 3.
        assertEquals(2, channel.written.size());
        assertEquals(0x36, channel.written.get(0)[3]);
    }

    @Test
    public void tradeWithMacSendsItsCommand() {
        ScriptedChannel channel = new ScriptedChannel();
        // Exactly one command is written, and its bytes 4 and 5 are both 0x10.
        new CardTradeCommands(null).startTradeWithMac(0, "MAC", "100", "1234", 1, channel);

        assertEquals(1, channel.written.size());
        assertEquals(0x10, channel.written.get(0)[4]);
        assertEquals(0x10, channel.written.get(0)[5]);
    }

    @Test
    public void byteUtilsConvertHexAndBigEndianIntegers() {
        // An odd-length string gets a leading zero, so "abc" reads as 0ABC; hex output is
        // uppercase.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, ByteUtils.hexToBytes("abc"));
        assertEquals("0ABC", ByteUtils.bytesToHex(new byte[] {0x0A, (byte) 0xBC}));
        // Big-endian with no leading zero bytes: 300 is 0x012C and 10 is one byte; bytes are read
        // back unsigned, so 0xFF is 255.
        assertArrayEquals(new byte[] {0x01, 0x2C}, ByteUtils.intToBytes(300));
        assertArrayEquals(new byte[] {0x0A}, ByteUtils.intToBytes(10));
        assertEquals(300, ByteUtils.bytesToInt(new byte[] {0x01, 0x2C}));
        assertEquals(255, ByteUtils.bytesToInt(new byte[] {(byte) 0xFF}));
    }

    @Test
    public void desEncryptsTheKnownBlockAndDecryptsItBack() {
        byte[] key = ByteUtils.hexToBytes("133457799BBCDFF1");
        byte[] plain = ByteUtils.hexToBytes("0123456789ABCDEF");
        byte[] cipher = DesCipher.encrypt(key, plain);
        // A fixed known-answer pair for single DES.
        assertEquals("85E813540F0AB405", ByteUtils.bytesToHex(cipher));
        assertArrayEquals(plain, DesCipher.decrypt(key, cipher));
    }

    private static byte[] reply(int type, String hexData) {
        byte[] data = ByteUtils.hexToBytes(hexData);
        // A reply packet with the given type, P1 0x10, P2 and P3 zero, and a fresh checksum.
        MessagePacket packet = new MessagePacket(data.length);
        packet.setCommand((byte) type);
        packet.setP1((byte) 0x10);
        packet.setP2((byte) 0x00);
        packet.setP3((byte) 0x00);
        packet.setData(data);
        packet.updateChecksum();
        return packet.getBytes();
    }

    /** Hands out the given replies one read at a time and keeps what is written. */
    private static final class ScriptedChannel extends CommunicationChannel {
        private final Deque<byte[]> replies = new ArrayDeque<byte[]>();
        final List<byte[]> written = new ArrayList<byte[]>();

        ScriptedChannel(byte[]... replies) {
            for (byte[] reply : replies) this.replies.add(reply);
        }

        public boolean open() { return true; }

        public void close() { }

        /**
         * Once the script runs out, each read gets an empty array.
         */
        public byte[] read() { return replies.isEmpty() ? new byte[0] : replies.poll(); }

        public void write(byte[] data) { written.add(data); }
    }
}
