/*
 * Static helpers that convert between hex strings, byte arrays, ints and character strings, with
 * no shared state.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

public final class HexUtils {

    /**
     * Reads 1 to 4 bytes as a big-endian unsigned value, e.g. {0x01, 0x02} gives 258. Any other
     * length, including empty, returns 0. Four bytes with the top bit set give a negative int.
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        if (b.length == 1) {
            value = (b[0] & 0xFF);
        } else if (b.length == 2) {
            value = ((b[0] & 0xFF) << 8)
                    | (b[1] & 0xFF);
        } else if (b.length == 3) {
            value = ((b[0] & 0xFF) << 16)
                    | ((b[1] & 0xFF) << 8)
                    | (b[2] & 0xFF);
        } else if (b.length == 4) {
            value = ((b[0] & 0xFF) << 24)
                    | ((b[1] & 0xFF) << 16)
                    | ((b[2] & 0xFF) << 8)
                    | (b[3] & 0xFF);
        }
        return value;
    }


    /**
     * Each char becomes its hex code without zero padding, so codes below 0x10 yield a single
     * digit; e.g. "A\n" gives "41a", which cannot be split back into pairs.
     */
    public static String convertASCII2HexaDecimal(String input) {
        char[] charArray = input.toCharArray();
        int value;
        StringBuilder builder = new StringBuilder();
        for (char ch : charArray) {
            value = ch;
            String newHex = Integer.toHexString(value);
            builder.append(newHex);
        }
        return builder.toString();
    }

    /**
     * Returns null for null or empty input. It decodes each pair of hex digits as one char code,
     * e.g. "4869" gives "Hi", and ignores an odd trailing digit.
     */
    public static String convertHexToString(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();

        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){

            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);

            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * Produces len / 2 bytes from digit pairs, e.g. "0aff" gives {0x0A, -1}. An odd trailing digit
     * is dropped, non-hex pairs throw NumberFormatException, and null input throws
     * NullPointerException.
     */
    public static byte[] convertHexToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int k = 0;
        for (int i = 0; i < len - 1; i += 2) {
            long value = Long.parseLong(s.substring(i, i + 2), 16);
            data[k++] = (byte) value;
        }
        return data;
    }
}
