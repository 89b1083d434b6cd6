/*
 * Turns raw packets from a card swiper into checked byte arrays, and then into named string
 * fields. decode matches the first byte against each CardFormat, checks a CRC-8 trailer over that
 * format's packet length, and unmasks formats 30 to 33. When no format fits, decode returns a
 * one-byte status code from 251 to 255, which getDecodeResult maps to a
 * SwiperController.DecodeResult. fillFields and the getters it calls read fields at fixed offsets
 * chosen by the first byte and, for format 12, by a pattern byte at index 1. Packets in the three
 * KSN formats are read with isKsnFormat, getVersionParts, getBatteryVoltage and getKsn.
 */
package com.bbpos.swiper;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Every method is static, and the only shared values are the two constants below, so calls need no
 * setup or ordering beyond passing arrays of the expected layout.
 */
final class CardPacketParser {
    /**
     * Returned by decode for null input, so callers get an array rather than null; getDecodeResult
     * maps an empty array to DECODE_UNKNOWN_ERROR.
     */
    private static final byte[] EMPTY = new byte[0];
    // Placeholder key.
    private static final byte[] key = new byte[16];

    /**
     * Wraps a status code as a one-element array; for example 253 is stored as the signed byte -3
     * and read back as 253 by the & 255 checks.
     */
    private static byte[] singleByte(int i) {
        byte[] result = new byte[1];
        result[0] = (byte) i;
        return result;
    }

    /**
     * Format 12 has several packet layouts, told apart by the pattern byte in data[1]; for example
     * a pattern of 4 gives 91 bytes. An unknown pattern gives -1, which decode treats as no match
     * because it requires a positive length. data must hold at least two bytes when its first byte
     * is format 12's ID; every other ID is looked up in CardFormat.
     */
    private static int getPacketLength(byte[] data) {
        int t = data[0] & 255;
        if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = data[1] & 255;
            if (pattern == 1) {
                return 85;
            }
            if (pattern == 3) {
                return 85;
            }
            if (pattern == 4) {
                return 91;
            }
            if (pattern == 5) {
                return 82;
            }
            if (pattern == 6) {
                return 84;
            }
            return -1;
        }
        return CardFormat.getPacketLength(t);
    }

    /**
     * Each format whose ID equals data[0] is tried in turn; the first one with enough bytes and a
     * matching CRC decides the result, and any bytes past its packet length are ignored. If none
     * succeeds, the status bytes 251, 252 and 255 in data[0] are passed through, then 254 (a
     * matching format failed its CRC) or 253 (nothing matched, empty input, or a bad masked block)
     * is returned.
     */
    static byte[] decode(byte[] data) {
        if (data == null) {
            return EMPTY;
        }
        // Set when an ID matched but the checksum did not, so that the final fallback reports 254
        // instead of 253.
        boolean crcFailed = false;
        if (data.length > 0) {
            for (CardFormat cardFormat : CardFormat.allFormats()) {
                int length;
                // length is assigned only when the ID matches, and a non-positive or too-long
                // length skips this format without touching crcFailed; for example a format 12
                // pattern 4 packet needs at least 91 bytes.
                if ((data[0] & 255) == cardFormat.getId() && (length = getPacketLength(data)) > 0 && data.length >= length) {
                    // The CRC covers bytes 0 through length-2 and is compared with byte length-1.
                    // Both sides are compared as signed bytes, so no masking is needed.
                    if (Crc8Table.checksum(data, length - 1) == data[length - 1]) {
                        int u = data[0] & 255;
                        // Formats 30 to 33 are masked: the 8 bytes after the format ID are encrypted
                        // with the key, and the verified result is XORed over the rest of the packet.
                        if (u >= 30 && u <= 33) {
                            byte[] iv = new byte[8];
                            System.arraycopy(data, 1, iv, 0, 8);
                            // The 8 bytes after the format ID go through CryptoUtil.encrypt with
                            // the shared key to produce the block that is XORed over the body
                            // below.
                            byte[] dummyBlock = CryptoUtil.encrypt(key, iv);
                            // The encrypted block carries its own check byte at its end. A
                            // mismatch is reported as a communication error (253), not as the
                            // packet CRC error (254).
                            if (Crc8Table.checksum(dummyBlock, dummyBlock.length - 1) != dummyBlock[dummyBlock.length - 1]) {
                                return singleByte(253);
                            }
                            // The body leaves out the format ID, the 8-byte block and the trailing
                            // CRC, hence length - 10. For example, a packet length of 100 gives a
                            // 90-byte body taken from data[9..98], and a 91-byte result that
                            // starts with the format ID.
                            byte[] body = new byte[(length - 10)];
                            System.arraycopy(data, 9, body, 0, body.length);
                            byte[] result = new byte[(body.length + 1)];
                            result[0] = data[0];
                            // The body is walked in strides of 8 and XORed with the block byte by
                            // byte. The inner test stops the last, partial stride at the body's
                            // end; with a 90-byte body the stride at i = 88 covers only 2 bytes.
                            for (int i = 0; i < body.length; i += 8) {
                                for (int j = 0; j < dummyBlock.length && i + j != body.length; j++) {
                                    result[i + j + 1] = (byte) (body[i + j] ^ dummyBlock[j]);
                                }
                            }
                            return result;
                        }
                        // Unmasked formats return exactly length bytes, with the CRC byte still
                        // last.
                        byte[] result2 = new byte[length];
                        System.arraycopy(data, 0, result2, 0, result2.length);
                        return result2;
                    }
                    // The loop goes on to the remaining formats; a later match with a valid CRC
                    // still returns normally.
                    crcFailed = true;
                }
            }
            // Reached only when no format produced a result; the status bytes are checked in the
            // order 251, 252, 255.
            if (isTapFailure(data)) {
                return singleByte(251);
            }
            if (isCardNotSupported(data)) {
                return singleByte(252);
            }
            if (isSwipeFailure(data)) {
                return singleByte(255);
            }
        }
        // Empty input skips the block above and ends here with 253, because crcFailed is still
        // false.
        if (crcFailed) {
            return singleByte(254);
        }
        return singleByte(253);
    }

    /**
     * Writes fields into the given map under fixed keys, replacing any earlier values; null or
     * empty data leaves the map untouched. formatID is always stored. Format 12 adds tcardPattern
     * plus a set of keys that depends on the pattern, and any other pattern stores nothing more.
     * Every other format gets the generic keys, and IDs from format 28's upward also get both
     * track status keys.
     */
    static void fillFields(byte[] data, HashMap<String, String> hashMap) {
        if (data == null || data.length == 0) {
            return;
        }
        int t = data[0] & 255;
        hashMap.put("formatID", Integer.toString(t));
        if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = data[1] & 255;
            hashMap.put("tcardPattern", Integer.toString(pattern));
            // Only patterns 1 and 3 carry a masked PAN, and pattern 5 alone adds the cardholder
            // name; patterns 4 and 6 fill the same four keys.
            if (pattern == 1 || pattern == 3) {
                hashMap.put("encTrack", getEncryptedTrack(data));
                hashMap.put("maskedPAN", getMaskedPan(data));
                hashMap.put("expiryDate", getExpiryDate(data));
                hashMap.put("tcardMembershipID", getMembershipId(data));
                hashMap.put("partialTrack", getPartialTrack(data));
                hashMap.put("ksn", getKsn(data));
            } else if (pattern == 4) {
                hashMap.put("encTrack", getEncryptedTrack(data));
                hashMap.put("tcardMembershipID", getMembershipId(data));
                hashMap.put("partialTrack", getPartialTrack(data));
                hashMap.put("ksn", getKsn(data));
            } else if (pattern == 5) {
                hashMap.put("encTrack", getEncryptedTrack(data));
                hashMap.put("expiryDate", getExpiryDate(data));
                hashMap.put("tcardMembershipID", getMembershipId(data));
                hashMap.put("cardholderName", getCardholderName(data));
                hashMap.put("partialTrack", getPartialTrack(data));
                hashMap.put("ksn", getKsn(data));
            } else if (pattern == 6) {
                hashMap.put("encTrack", getEncryptedTrack(data));
                hashMap.put("tcardMembershipID", getMembershipId(data));
                hashMap.put("partialTrack", getPartialTrack(data));
                hashMap.put("ksn", getKsn(data));
            }
        } else {
            if (t == CardFormat.FORMAT_ID_28.getId()) {
                // The MAC is the 8 bytes at offsets 169 through 176, written as hex.
                hashMap.put("cMAC", (data[0] & 255) == CardFormat.FORMAT_ID_28.getId() ? CryptoUtil.toHexString(data, 169, 8) : "");
            }
            // This is a numeric comparison of IDs, so any ID at or above format 28's enters this
            // block; an ID other than those of formats 28 to 33 leaves both statuses at 0.
            if (t >= CardFormat.FORMAT_ID_28.getId()) {
                int status = 0;
                int t2 = data[0] & 255;
                if (t2 == CardFormat.FORMAT_ID_29.getId()) {
                    // Each offset is read only if the array reaches it, otherwise the status stays
                    // 0. Track 1 lives at 108 for format 29, 45 for 28/30/31, 44 for 32 and 109
                    // for 33; track 2 is the following byte in every case.
                    if (108 + 1 <= data.length) {
                        status = data[108] & 255;
                    }
                } else if (t2 == CardFormat.FORMAT_ID_28.getId() || t2 == CardFormat.FORMAT_ID_30.getId() || t2 == CardFormat.FORMAT_ID_31.getId()) {
                    if (45 + 1 <= data.length) {
                        status = data[45] & 255;
                    }
                } else if (t2 == CardFormat.FORMAT_ID_32.getId()) {
                    if (44 + 1 <= data.length) {
                        status = data[44] & 255;
                    }
                } else if (t2 == CardFormat.FORMAT_ID_33.getId()) {
                    if (109 + 1 <= data.length) {
                        status = data[109] & 255;
                    }
                }
                hashMap.put("track1Status", Integer.toString(status));
                // Reset so that track 2 reports 0 rather than track 1's value when its byte is out
                // of range.
                status = 0;
                int t3 = data[0] & 255;
                if (t3 == CardFormat.FORMAT_ID_29.getId()) {
                    if (109 + 1 <= data.length) {
                        status = data[109] & 255;
                    }
                } else if (t3 == CardFormat.FORMAT_ID_28.getId() || t3 == CardFormat.FORMAT_ID_30.getId() || t3 == CardFormat.FORMAT_ID_31.getId()) {
                    if (46 + 1 <= data.length) {
                        status = data[46] & 255;
                    }
                } else if (t3 == CardFormat.FORMAT_ID_32.getId()) {
                    if (45 + 1 <= data.length) {
                        status = data[45] & 255;
                    }
                } else if (t3 == CardFormat.FORMAT_ID_33.getId()) {
                    if (110 + 1 <= data.length) {
                        status = data[110] & 255;
                    }
                }
                hashMap.put("track2Status", Integer.toString(status));
            }
            // These keys are always written for non-12 formats. For a format a getter does not
            // list, the getter returns "", so the key exists with an empty value.
            hashMap.put("ksn", getKsn(data));
            hashMap.put("encTrack", getEncryptedTrack(data));
            hashMap.put("maskedPAN", getMaskedPan(data));
            hashMap.put("expiryDate", getExpiryDate(data));
            hashMap.put("cardholderName", getCardholderName(data));
            // getPartialTrack returns "" for formats 28, 30, 31 and 32, so skipping them leaves
            // the key out rather than storing an empty string.
            if (!(t == CardFormat.FORMAT_ID_28.getId() || t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId() || t == CardFormat.FORMAT_ID_32.getId())) {
                hashMap.put("partialTrack", getPartialTrack(data));
            }
        }
    }

    /**
     * Returns true for any non-empty array; an empty one throws on data[0].
     */
    static boolean isKnownFormat(byte[] data) {
        if ((data[0] & 255) == CardFormat.FORMAT_ID_12.getId()) {
            return true;
        }
        return true;
    }

    /**
     * True for the three KSN-message formats, which getKsn reads from offset 1 and getVersionParts
     * reads for version bytes.
     */
    static boolean isKsnFormat(byte[] data) {
        return (data[0] & 255) == CardFormat.FORMAT_ID_KSN.getId() || (data[0] & 255) == CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER.getId() || (data[0] & 255) == CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getId();
    }

    /**
     * Byte 251 in front marks a tap failure; the array must not be empty.
     */
    static boolean isTapFailure(byte[] data) {
        return (data[0] & 255) == 251;
    }

    /**
     * Byte 252 in front marks an unsupported card.
     */
    static boolean isCardNotSupported(byte[] data) {
        return (data[0] & 255) == 252;
    }

    /**
     * Byte 255 in front marks a swipe failure.
     */
    static boolean isSwipeFailure(byte[] data) {
        return (data[0] & 255) == 255;
    }

    /**
     * Classifies decode's one-byte status results in the order 251, 252, 255, 254, 253. A decoded
     * packet whose first byte is none of these, like null or empty input, yields
     * DECODE_UNKNOWN_ERROR, so this is meaningful only for status results.
     */
    static SwiperController.DecodeResult getDecodeResult(byte[] decode) {
        if (decode == null || decode.length == 0) {
            return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
        }
        if (isTapFailure(decode)) {
            return SwiperController.DecodeResult.DECODE_TAP_FAIL;
        }
        if (isCardNotSupported(decode)) {
            return SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
        }
        if (isSwipeFailure(decode)) {
            return SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
        }
        if ((decode[0] & 255) == 254) {
            return SwiperController.DecodeResult.DECODE_CRC_ERROR;
        }
        if ((decode[0] & 255) == 253) {
            return SwiperController.DecodeResult.DECODE_COMM_ERROR;
        }
        return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
    }

    /**
     * Gives the hex of every byte after the first; for example {id, 0x1A, 0x2B} yields the hex of
     * the two bytes 0x1A and 0x2B.
     */
    static String getAsciiPayload(byte[] decode) {
        if (decode == null || decode.length == 0) {
            return "";
        }
        return CryptoUtil.toHexString(decode, 1, decode.length - 1);
    }

    static String emptyString() {
        return "";
    }

    /**
     * Always yields either three strings or none. The plain KSN format gets the fixed parts 3, 7
     * and 0. The two firmware formats read bytes 11, 12 and 13, unmasked, so each prints as a
     * signed value from -128 to 127. Arrays shorter than 14 bytes, and any other format, give an
     * empty array.
     */
    static String[] getVersionParts(byte[] decode) {
        String[] strArr = new String[0];
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_KSN.getId()) {
            String[] strArr2 = new String[3];
            strArr2[0] = "3";
            strArr2[1] = "7";
            strArr2[2] = "0";
            return strArr2;
        }
        if (t == CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER.getId() || t == CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getId()) {
            if (14 > decode.length) {
                return strArr;
            }
            String versionInfo1 = Integer.toString(decode[11]);
            String versionInfo2 = Integer.toString(decode[12]);
            String[] strArr3 = new String[3];
            strArr3[0] = versionInfo1;
            strArr3[1] = versionInfo2;
            strArr3[2] = Integer.toString(decode[13]);
            return strArr3;
        }
        return strArr;
    }

    /**
     * Reads bytes 14 and 15 as a big-endian 16-bit value divided by 1000; for example 0x0F 0xA0 is
     * 4000, giving 4.0. Returns -1.0 for other formats or when fewer than 16 bytes are present.
     */
    static double getBatteryVoltage(byte[] decode) {
        if ((decode[0] & 255) == CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getId()) {
            return 16 <= decode.length ? (((decode[14] & 255) << 8) | (decode[15] & 255)) / 1000.0d : -1.0d;
        }
        return -1.0d;
    }

    /**
     * Picks a start offset by format, and for format 12 by pattern, then prints 10 bytes (8 for
     * format 1) as two hex digits each. The three KSN-message formats start right after the format
     * byte. An unlisted format or pattern, or an array too short for the range, gives "".
     */
    static String getKsn(byte[] decode) {
        int ksnLen = 10;
        int startPos;
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_1.getId()) {
            startPos = 31;
            ksnLen = 8;
        } else if (t == CardFormat.FORMAT_ID_10.getId() || t == CardFormat.FORMAT_ID_21.getId() || t == CardFormat.FORMAT_ID_28.getId() || t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId() || t == CardFormat.FORMAT_ID_33.getId()) {
            startPos = 35;
        } else if (t == CardFormat.FORMAT_ID_7.getId() || t == CardFormat.FORMAT_ID_11.getId() || t == CardFormat.FORMAT_ID_18.getId() || t == CardFormat.FORMAT_ID_22.getId() || t == CardFormat.FORMAT_ID_29.getId() || t == CardFormat.FORMAT_ID_32.getId()) {
            startPos = 34;
        } else if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = decode[1] & 255;
            if (pattern == 1) {
                startPos = 26;
            } else if (pattern == 3) {
                startPos = 18;
            } else if (pattern == 4) {
                startPos = 64;
            } else if (pattern == 5) {
                startPos = 39;
            } else if (pattern == 6) {
                startPos = 57;
            } else {
                return "";
            }
        } else if (t != CardFormat.FORMAT_ID_KSN.getId() && t != CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER.getId() && t != CardFormat.FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL.getId()) {
            return "";
        } else {
            startPos = 1;
        }
        // For example, format 10 starts at 35 and needs at least 45 bytes.
        if (ksnLen + startPos > decode.length) {
            return "";
        }
        // Upper-case hex digits, high nibble first
        String result = new String();
        for (int i = 0; i < ksnLen; i++) {
            char temp = (char) ((decode[startPos + i] & 240) >> 4);
            if (temp < 10) {
                result = new StringBuilder(String.valueOf(result)).append((char) (temp + '0')).toString();
            } else {
                // '7' is 55, so a nibble of 10 becomes 'A' (65) and 15 becomes 'F'.
                result = new StringBuilder(String.valueOf(result)).append((char) (temp + '7')).toString();
            }
            char temp2 = (char) (decode[startPos + i] & 15);
            if (temp2 < 10) {
                result = new StringBuilder(String.valueOf(result)).append((char) (temp2 + '0')).toString();
            } else {
                result = new StringBuilder(String.valueOf(result)).append((char) (temp2 + '7')).toString();
            }
        }
        return result;
    }

    /**
     * The plain formats read 26 ASCII characters from a per-format offset and pad the text to 26
     * characters. Format 12 starts with its pattern digit and builds its text from pieces,
     * including the expiry date, without padding. Any other format 12 pattern falls through the
     * chain with "" and comes out as 26 spaces.
     */
    private static String getPartialTrack(byte[] decode) {
        String partialTrack = "";
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_1.getId()) {
            partialTrack = CryptoUtil.toAsciiString(decode, 5, 26);
        } else if (t == CardFormat.FORMAT_ID_10.getId() || t == CardFormat.FORMAT_ID_21.getId() || t == CardFormat.FORMAT_ID_33.getId()) {
            partialTrack = CryptoUtil.toAsciiString(decode, 9, 26);
        } else if (t == CardFormat.FORMAT_ID_7.getId() || t == CardFormat.FORMAT_ID_11.getId() || t == CardFormat.FORMAT_ID_18.getId() || t == CardFormat.FORMAT_ID_22.getId() || t == CardFormat.FORMAT_ID_29.getId()) {
            partialTrack = CryptoUtil.toAsciiString(decode, 8, 26);
        } else if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = decode[1] & 255;
            if (pattern == 1) {
                // Pattern 1 is the digit 1, one character at offset 8, the expiry date (four
                // digits or ""), then 17 characters from offset 9; pattern 3 differs only in
                // taking 9 characters.
                return new StringBuilder(String.valueOf(pattern)).append(CryptoUtil.toAsciiString(decode, 8, 1)).append(getExpiryDate(decode)).append(CryptoUtil.toAsciiString(decode, 9, 17)).toString();
            }
            if (pattern == 3) {
                return new StringBuilder(String.valueOf(pattern)).append(CryptoUtil.toAsciiString(decode, 8, 1)).append(getExpiryDate(decode)).append(CryptoUtil.toAsciiString(decode, 9, 9)).toString();
            }
            if (pattern == 4) {
                return new StringBuilder(String.valueOf(pattern)).append(CryptoUtil.toAsciiString(decode, 4, 60)).toString();
            }
            if (pattern == 5) {
                return new StringBuilder(String.valueOf(pattern)).append(CryptoUtil.toAsciiString(decode, 7, 20)).append(getExpiryDate(decode)).append(CryptoUtil.toAsciiString(decode, 27, 12)).toString();
            }
            if (pattern == 6) {
                String partial = CryptoUtil.toAsciiString(decode, 4, 53);
                // 127 is the DEL character; it ends the track text, and everything from it onward
                // is dropped.
                int idx = partial.indexOf(127);
                return idx == -1 ? new StringBuilder(String.valueOf(pattern)).append(partial).toString() : new StringBuilder(String.valueOf(pattern)).append(partial.substring(0, idx)).toString();
            }
        } else {
            return "";
        }
        if (partialTrack.length() == 26) {
            return partialTrack;
        }
        // %1$-26s left-justifies the text and pads it with spaces to 26 characters; longer text is
        // kept whole.
        return String.format("%1$-26s", new Object[]{partialTrack});
    }

    /**
     * Format 12 has a name only for pattern 5: the 20 characters at offset 7, the same ones that
     * open its partial track. Formats 28/30/31 read 26 characters at 9 and format 32 reads them at
     * 8. Every other format takes the partial track up to the first '^', or the whole padded track
     * if it has none.
     */
    private static String getCardholderName(byte[] decode) {
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = decode[1] & 255;
            return pattern == 5 ? CryptoUtil.toAsciiString(decode, 7, 20) : "";
        } else if (t == CardFormat.FORMAT_ID_32.getId()) {
            return CryptoUtil.toAsciiString(decode, 8, 26);
        } else {
            if (t == CardFormat.FORMAT_ID_28.getId() || t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId()) {
                return CryptoUtil.toAsciiString(decode, 9, 26);
            }
            String trackBuf = getPartialTrack(decode);
            int idx = trackBuf.indexOf("^");
            return idx != -1 ? trackBuf.substring(0, idx) : trackBuf;
        }
    }

    /**
     * Digits are BCD nibbles plus '0', so 0x45 gives "45". Format 1 yields just four digits from
     * bytes 1 and 2. Other formats give the leading digits, then X's, then the last four digits
     * from two bytes. For example, format 10 with decode[1] = 16 gives 6 digits from bytes 2-4, 6
     * X's and 4 digits from bytes 5-6. Format 12 patterns 1 and 3 give 12 X's and the digits of
     * bytes 2 and 3.
     */
    private static String getMaskedPan(byte[] decode) {
        String maskedPAN = new String();
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_1.getId()) {
            String sb = new StringBuilder(String.valueOf(maskedPAN)).append((char) (((decode[1] & 240) >> 4) + 48)).toString();
            String sb2 = new StringBuilder(String.valueOf(sb)).append((char) ((decode[1] & 15) + 48)).toString();
            String sb3 = new StringBuilder(String.valueOf(sb2)).append((char) (((decode[2] & 240) >> 4) + 48)).toString();
            return new StringBuilder(String.valueOf(sb3)).append((char) ((decode[2] & 15) + 48)).toString();
        }
        int digitStartIdx;
        int lastDigitStartIdx;
        int digitCount;
        int totalLen;
        if (t == CardFormat.FORMAT_ID_10.getId() || t == CardFormat.FORMAT_ID_21.getId() || t == CardFormat.FORMAT_ID_28.getId() || t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId() || t == CardFormat.FORMAT_ID_33.getId()) {
            digitStartIdx = 2;
            lastDigitStartIdx = 5;
            digitCount = 3;
            // totalLen is the signed value of byte 1, taken as the full digit count of the number.
            totalLen = decode[1];
        } else if (t == CardFormat.FORMAT_ID_7.getId() || t == CardFormat.FORMAT_ID_11.getId() || t == CardFormat.FORMAT_ID_18.getId() || t == CardFormat.FORMAT_ID_22.getId() || t == CardFormat.FORMAT_ID_29.getId() || t == CardFormat.FORMAT_ID_32.getId()) {
            digitStartIdx = 2;
            lastDigitStartIdx = 4;
            digitCount = 2;
            totalLen = decode[1];
        } else if (t != CardFormat.FORMAT_ID_12.getId()) {
            return "";
        } else {
            int pattern = decode[1] & 255;
            if (pattern != 1 && pattern != 3) {
                return "";
            }
            digitStartIdx = 0;
            lastDigitStartIdx = 2;
            digitCount = 0;
            totalLen = 16;
        }
        // Makes sure both digit ranges lie inside the array; for example format 10 needs at least
        // 7 bytes.
        if (digitStartIdx + digitCount > decode.length || lastDigitStartIdx + 2 > decode.length) {
            return "";
        }
        // Leading digits in clear, the middle masked with X, then the last four digits
        int maskCount = (totalLen - (digitCount << 1)) - 4;
        for (int i = 0; i < digitCount; i++) {
            String sb4 = new StringBuilder(String.valueOf(maskedPAN)).append((char) (((decode[digitStartIdx + i] & 240) >> 4) + 48)).toString();
            maskedPAN = new StringBuilder(String.valueOf(sb4)).append((char) ((decode[digitStartIdx + i] & 15) + 48)).toString();
        }
        for (int i2 = 0; i2 < maskCount; i2++) {
            maskedPAN = new StringBuilder(String.valueOf(maskedPAN)).append('X').toString();
        }
        for (int i3 = 0; i3 < 2; i3++) {
            String sb6 = new StringBuilder(String.valueOf(maskedPAN)).append((char) (((decode[lastDigitStartIdx + i3] & 240) >> 4) + 48)).toString();
            maskedPAN = new StringBuilder(String.valueOf(sb6)).append((char) ((decode[lastDigitStartIdx + i3] & 15) + 48)).toString();
        }
        return maskedPAN;
    }

    /**
     * Reads two BCD bytes as four digits, or three bytes as six for format 12 pattern 5, from an
     * offset chosen by format. For example 0x25 0x12 gives "2512". "0000" and any text that is not
     * all decimal digits (nibbles 10 to 15 turn into ':' through '?') give "".
     */
    private static String getExpiryDate(byte[] decode) {
        String expiryDate = new String();
        int t = decode[0] & 255;
        int digitCount = 2;
        int digitStartIdx;
        if (t == CardFormat.FORMAT_ID_1.getId()) {
            digitStartIdx = 3;
        } else if (t == CardFormat.FORMAT_ID_10.getId() || t == CardFormat.FORMAT_ID_21.getId() || t == CardFormat.FORMAT_ID_28.getId()) {
            digitStartIdx = 7;
        } else if (t == CardFormat.FORMAT_ID_7.getId() || t == CardFormat.FORMAT_ID_11.getId() || t == CardFormat.FORMAT_ID_18.getId() || t == CardFormat.FORMAT_ID_22.getId() || t == CardFormat.FORMAT_ID_29.getId() || t == CardFormat.FORMAT_ID_32.getId()) {
            digitStartIdx = 6;
        } else if (t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId() || t == CardFormat.FORMAT_ID_33.getId()) {
            digitStartIdx = 7;
        } else if (t != CardFormat.FORMAT_ID_12.getId()) {
            return "";
        } else {
            int pattern = decode[1] & 255;
            if (pattern == 1 || pattern == 3) {
                digitStartIdx = 4;
            } else if (pattern == 5) {
                digitStartIdx = 2;
                digitCount = 3;
            } else {
                return "";
            }
        }
        for (int i2 = 0; i2 < digitCount; i2++) {
            String sb = new StringBuilder(String.valueOf(expiryDate)).append((char) (((decode[digitStartIdx + i2] & 240) >> 4) + 48)).toString();
            expiryDate = new StringBuilder(String.valueOf(sb)).append((char) ((decode[digitStartIdx + i2] & 15) + 48)).toString();
        }
        if (expiryDate.equalsIgnoreCase("0000")) {
            return "";
        }
        // The pattern is built from the digit count, for example \d{6} for three bytes.
        return !Pattern.matches("\\d{" + 2 * digitCount + "}", expiryDate) ? "" : expiryDate;
    }

    /**
     * Format 1 Base64-encodes the 64 bytes at offsets 39 through 102 and needs at least 103 bytes.
     * Every other listed format is returned as hex of a fixed length at a fixed offset, both
     * chosen by format and, for format 12, by pattern. Format 11 takes its length from byte 44;
     * for example 37 gives (37 + 7) / 8 = 5, shifted to 40 bytes. Unlisted formats or patterns
     * give "".
     */
    private static String getEncryptedTrack(byte[] decode) {
        int rawTrackLen;
        int startPos;
        int t = decode[0] & 255;
        if (t == CardFormat.FORMAT_ID_1.getId()) {
            byte[] track = new byte[64];
            System.arraycopy(decode, 39, track, 0, 64);
            return new String(Base64Coder.encode(track));
        } else if (t == CardFormat.FORMAT_ID_7.getId()) {
            startPos = 44;
            rawTrackLen = 40;
        } else if (t == CardFormat.FORMAT_ID_10.getId()) {
            startPos = 45;
            rawTrackLen = 40;
        } else if (t == CardFormat.FORMAT_ID_11.getId()) {
            startPos = 45;
            // Length byte rounded up to a multiple of 8
            rawTrackLen = (decode[44] + 7) / 8 << 3;
        } else if (t == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = decode[1] & 255;
            if (pattern == 1) {
                startPos = 36;
                rawTrackLen = 48;
            } else if (pattern == 3) {
                startPos = 28;
                rawTrackLen = 56;
            } else if (pattern == 4) {
                startPos = 74;
                rawTrackLen = 16;
            } else if (pattern == 5) {
                startPos = 49;
                rawTrackLen = 32;
            } else if (pattern == 6) {
                startPos = 67;
                rawTrackLen = 16;
            } else {
                return "";
            }
        } else if (t == CardFormat.FORMAT_ID_18.getId()) {
            startPos = 44;
            rawTrackLen = 24;
        } else if (t == CardFormat.FORMAT_ID_21.getId()) {
            startPos = 45;
            rawTrackLen = 24;
        } else if (t == CardFormat.FORMAT_ID_22.getId() || t == CardFormat.FORMAT_ID_29.getId()) {
            startPos = 44;
            rawTrackLen = 64;
        } else if (t == CardFormat.FORMAT_ID_28.getId() || t == CardFormat.FORMAT_ID_30.getId() || t == CardFormat.FORMAT_ID_31.getId()) {
            startPos = 49;
            rawTrackLen = 120;
        } else if (t == CardFormat.FORMAT_ID_32.getId()) {
            startPos = 48;
            rawTrackLen = 120;
        } else if (t == CardFormat.FORMAT_ID_33.getId()) {
            startPos = 45;
            rawTrackLen = 64;
        } else {
            return "";
        }
        return CryptoUtil.toHexString(decode, startPos, rawTrackLen);
    }

    /**
     * Only format 12 has a membership ID: 12 X's followed by the hex of the two bytes at an offset
     * chosen by pattern (6 for 1 and 3, 2 for 4 and 6, 5 for 5). Other formats and patterns give
     * "".
     */
    private static String getMembershipId(byte[] decode) {
        String membershipId = "";
        if ((decode[0] & 255) == CardFormat.FORMAT_ID_12.getId()) {
            int pattern = decode[1] & 255;
            int startPos;
            if (pattern == 1 || pattern == 3) {
                startPos = 6;
            } else if (pattern == 4 || pattern == 6) {
                startPos = 2;
            } else if (pattern == 5) {
                startPos = 5;
            } else {
                return membershipId;
            }
            for (int i = 0; i < 12; i++) {
                membershipId = new StringBuilder(String.valueOf(membershipId)).append('X').toString();
            }
            return new StringBuilder(String.valueOf(membershipId)).append(CryptoUtil.toHexString(decode, startPos, 2)).toString();
        }
        return membershipId;
    }
}
