/*
 * Classifies a hex-encoded cryptogram information data value by the top two bits of its low byte,
 * returning INVALID for null or empty input.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

public final class EMVTagHelper {

    /**
     * Parses the whole string as hex, keeps the low byte and masks it with 0xC0; e.g. "9A" gives
     * 0x9A & 0xC0 = 0x80, ARQC, while "C0" falls to RFU. Non-hex input throws
     * NumberFormatException.
     */
    public static CryptogramInformationData getCryptogramInformationDataEnum(String tag58) {
        if (TextUtils.isEmpty(tag58)) {
            return CryptogramInformationData.INVALID;
        } else {
            long tag58LongValue = Long.parseLong(tag58, 16);
            //noinspection PointlessBitwiseExpression
            byte tag58Byte = (byte) (tag58LongValue);
            switch (tag58Byte & (byte) (0xC0)) {
                case (byte) 0x00:
                    return CryptogramInformationData.AAC;
                case (byte) 0x40:
                    return CryptogramInformationData.TC;
                case (byte) 0x80:
                    return CryptogramInformationData.ARQC;
                default:
                    return CryptogramInformationData.RFU;
            }
        }
    }

    /**
     * INVALID is returned only for null or empty input, never from the bit test.
     */
    public enum CryptogramInformationData {
        AAC,
        TC,
        ARQC,
        RFU,
        INVALID;
    }
}
