/*
 * Builds swiper packets byte by byte and checks how CardPacketParser handles them. decode checks
 * the trailing CRC8 and, for masked formats, strips the mask. fillFields, getKsn, getVersionParts
 * and getBatteryVoltage then read fields from the decoded bytes, and getDecodeResult turns a
 * failed decode into a DecodeResult. Packets go through sealed only after all other bytes are set,
 * since the checksum covers them.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bbpos.swiper.SwiperController.DecodeResult;

import java.util.HashMap;

import org.junit.Test;

/** What the swiper sends, as CardPacketParser reads it: card packets, the KSN reply, failures. */
public class CardPacketParserTest {

    /** Puts the CRC8 of the bytes before it in the last byte. */
    static byte[] sealed(byte[] packet) {
        packet[packet.length - 1] = Crc8Table.checksum(packet, packet.length - 1);
        return packet;
    }

    /** Format 10: PAN 4123 45.. ..67 89 (16 digits), expiry 2512, KSN FFFF9876543210E00001. */
    static byte[] format10() {
        // Layout: byte 0 format ID, 1 PAN length, 2 to 6 the PAN's first six and last four digits
        // as BCD, 7 and 8 expiry, 9 to 34 partial track text, 35 to 44 KSN, 45 to 84 encrypted
        // track, 85 the CRC slot.
        byte[] p = new byte[86];
        p[0] = 10;
        p[1] = 16;
        p[2] = 0x41; p[3] = 0x23; p[4] = 0x45; p[5] = 0x67; p[6] = (byte) 0x89;
        p[7] = 0x25; p[8] = 0x12;
        byte[] partial = "4123456789^DOE/JOHN^251210".getBytes();
        System.arraycopy(partial, 0, p, 9, partial.length);
        System.arraycopy(CryptoUtil.toBytes("FFFF9876543210E00001"), 0, p, 35, 10);
        for (int i = 45; i < 85; i++) p[i] = (byte) i;
        return p;
    }

    @Test
    public void cardPacketsAreCheckedAndRead() {
        byte[] card = sealed(format10());
        byte[] decoded = CardPacketParser.decode(card);
        // An unmasked format comes back from decode unchanged, CRC byte included.
        assertArrayEquals(card, decoded);
        HashMap<String, String> fields = new HashMap<String, String>();
        CardPacketParser.fillFields(decoded, fields);
        assertEquals("10", fields.get("formatID"));
        // Only the five stored bytes are known, so the six middle digits of the 16 become X.
        assertEquals("412345XXXXXX6789", fields.get("maskedPAN"));
        assertEquals("2512", fields.get("expiryDate"));
        assertEquals("FFFF9876543210E00001", fields.get("ksn"));
        assertEquals("4123456789^DOE/JOHN^251210", fields.get("partialTrack"));
        assertEquals("4123456789", fields.get("cardholderName"));
        // The 40 bytes from offset 45, as hex, give 80 characters.
        assertEquals(80, fields.get("encTrack").length());

        // a T-card (format 12, pattern 5) carries a six-digit expiry
        byte[] tcard = new byte[82];
        tcard[0] = 12; tcard[1] = 5; tcard[2] = 0x25; tcard[3] = 0x12; tcard[4] = 0x31;
        fields.clear();
        // Bytes 2 to 4, 25 12 31, give the six-digit expiry.
        CardPacketParser.fillFields(CardPacketParser.decode(sealed(tcard)), fields);
        assertEquals("251231", fields.get("expiryDate"));

        // the KSN reply: KSN, firmware version, battery millivolts
        byte[] ksn = new byte[17];
        ksn[0] = (byte) CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getId();
        System.arraycopy(CryptoUtil.toBytes("FFFF9876543210E00001"), 0, ksn, 1, 10);
        // Bytes 11 to 13 are the version parts; bytes 14 and 15, 0x0E74, are 3700 millivolts, read
        // back as 3.7 volts; byte 16 is left for the CRC.
        ksn[11] = 1; ksn[12] = 2; ksn[13] = 3; ksn[14] = 0x0E; ksn[15] = 0x74;
        decoded = CardPacketParser.decode(sealed(ksn));
        assertEquals("FFFF9876543210E00001", CardPacketParser.getKsn(decoded));
        assertArrayEquals(new String[] {"1", "2", "3"}, CardPacketParser.getVersionParts(decoded));
        assertEquals(3.7, CardPacketParser.getBatteryVoltage(decoded), 1e-9);
    }

    @Test
    public void maskedPacketsAreUnmaskedWithTheKey() {
        byte[] key = new byte[16];
        byte[] block = sealed(new byte[] {1, 2, 3, 4, 5, 6, 7, 0});
        byte[] p = new byte[178];
        p[0] = 30;
        // The mask block is stored after being run through CryptoUtil.decrypt with the key, so
        // decode must reverse that with the same key to get the block and its CRC back.
        System.arraycopy(CryptoUtil.decrypt(key, block), 0, p, 1, 8);
        byte[] plain = new byte[168];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 3);
            // Each payload byte is XORed with the block byte at i % 8; the 178 bytes are the
            // format byte, 8 mask bytes, 168 payload bytes and the CRC.
            p[9 + i] = (byte) (plain[i] ^ block[i % 8]);
        }
        byte[] decoded = CardPacketParser.decode(sealed(p));
        // The format byte plus the 168 unmasked bytes.
        assertEquals(169, decoded.length);
        assertEquals(30, decoded[0]);
        for (int i = 0; i < plain.length; i++) assertEquals(plain[i], decoded[i + 1]);

        // a mask block that fails its own CRC means the wrong key
        p[1] ^= 1;
        assertEquals(DecodeResult.DECODE_COMM_ERROR, CardPacketParser.getDecodeResult(CardPacketParser.decode(sealed(p))));
    }

    @Test
    public void damagedPacketsGiveTheirDecodeResult() {
        byte[] badCrc = sealed(format10());
        // Flipping bits in the CRC byte alone is enough for a CRC error.
        badCrc[85] ^= 0x55;
        assertEquals(DecodeResult.DECODE_CRC_ERROR, CardPacketParser.getDecodeResult(CardPacketParser.decode(badCrc)));

        byte[] shortPacket = new byte[40];
        System.arraycopy(sealed(format10()), 0, shortPacket, 0, 40);
        // Cut off at 40 of its 86 bytes, the packet counts as a communication error rather than a
        // CRC error.
        assertEquals(DecodeResult.DECODE_COMM_ERROR, CardPacketParser.getDecodeResult(CardPacketParser.decode(shortPacket)));

        // A one-byte packet with these IDs maps to swipe failure, tap failure and unsupported card
        // in turn.
        assertEquals(DecodeResult.DECODE_SWIPE_FAIL, CardPacketParser.getDecodeResult(CardPacketParser.decode(new byte[] {(byte) 255})));
        assertEquals(DecodeResult.DECODE_TAP_FAIL, CardPacketParser.getDecodeResult(CardPacketParser.decode(new byte[] {(byte) 251})));
        assertEquals(DecodeResult.DECODE_CARD_NOT_SUPPORTED, CardPacketParser.getDecodeResult(CardPacketParser.decode(new byte[] {(byte) 252})));
    }
}
