package com.landicorp.util;

import java.util.List;

public class StringUtil {
    /**
     * Little-endian: each short gives its low byte, then its high byte.
     */
    public static byte[] shortArrayToByteArray(short[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) data[i];
            out[2 * i + 1] = (byte) (data[i] >> 8);
        }
        return out;
    }

    /**
     * Upper-case hex, two digits a byte, separated by spaces when spaced is true. null gives "".
     */
    public static String byte2HexStr(byte[] data, boolean spaced) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (spaced && i > 0)
                    sb.append(' ');
                sb.append(String.format("%02X", data[i] & 0xFF));
            }
        }
        return sb.toString();
    }

    public static byte[] ByteList2byteArray(List list) {
        byte[] out = new byte[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (Byte) list.get(i);
        }
        return out;
    }

    /**
     * Digits with at most one decimal point between digits, e.g. "12" or "12.5"; blanks around
     * are ignored.
     */
    public static boolean isNumber(String str) {
        return str != null && str.trim().matches("\\d+(\\.\\d+)?");
    }
}
