/*
 * Static helpers for the SDK that convert between bytes, hex text and integers to build and log
 * frames, compute an XOR checksum and slice arrays. Others set the music-stream volume, either
 * from a level in tenths or from a config value with a per-device fallback table, and build a
 * caller-location string for logs. The methods keep no state and can be called in any order.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.media.AudioManager;

import java.io.UnsupportedEncodingException;

public class ByteUtils {


    private static final String HEX = "0123456789ABCDEF";

    /**
     * Emits two uppercase hex digits per byte, high nibble first, so {0x0A, 0xFF} gives "0AFF";
     * null gives null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return null;

        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes) {
            sb.append(HEX.charAt((b & 0xF0) >> 4)).append(HEX.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    /**
     * Odd-length input is padded with a leading zero, so "ABC" becomes "0ABC" and yields {0x0A,
     * 0xBC}; null or empty gives an empty array.
     */
    public static byte[] hexToBytes(String s) {

        if (s == null || s.equals("")) return new byte[]{};

        if (s.length() == 1 || s.length() % 2 != 0) s = "0" + s;

        s = s.toUpperCase();

        int len = s.length() / 2;
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (HEX.indexOf(chars[pos]) << 4 | HEX.indexOf(chars[pos + 1]));
        }
        return bytes;

    }

    /**
     * Returns null if the GBK charset is not available, after printing the stack trace.
     */
    public static byte[] stringToGbkBytes(String s) {
        byte[] bytes = null;
        try {
            bytes = s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Adding 0x100 before formatting forces three hex digits, and dropping the first keeps two
     * lowercase digits with any leading zero. So 0x0A becomes "10a" and then "0a", and {0x0A,
     * 0xFF} gives "0x0a,0xff" once the trailing comma is removed.
     */
    public static String bytesToHexLiteral(byte[] bytes) {

        StringBuffer sb = new StringBuffer("");

        for (int ii = 0; ii < bytes.length; ii++) {
            sb.append("0x" + Integer.toString((bytes[ii] & 0xff) + 0x100, 16).substring(1) + ",");
        }

        if (sb.length() == 0) return "";

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Encodes x as its shortest big-endian bytes through hexToBytes. 7 gives {0x07}, and 300 gives
     * "12c", which is padded to "012C" and becomes {0x01, 0x2C}; a negative x gives all four
     * bytes.
     */
    public static byte[] intToBytes(int x) {

        String value = "";
        if (x >= 0 && x < 10) {
            value = "0" + String.valueOf(x);
        } else {
            value = Integer.toHexString(x);
        }

        return hexToBytes(value);
    }

    public static void printHex(byte[] bData) {
        for (int i = 0; i < bData.length; i++) {

            String buffer = Integer.toHexString(bData[i] & 0xFF);

            if (buffer.length() == 1) {
                buffer = "0" + buffer;
            }

            System.out.print(buffer.toUpperCase());
        }
    }

    /**
     * Big-endian, so {0x01, 0x2C} gives 300; with more than four bytes the earliest ones are
     * shifted out.
     */
    public static int bytesToInt(byte[] bytes) {

        int addr = 0x00;

        for (int i = 0; i < bytes.length; i++) {
            addr = addr << 8;
            addr |= (bytes[i] & 0xFF);
        }

        return addr;
    }

    /**
     * XORs the length bytes starting at pos; an empty range gives 0.
     */
    public static byte xorChecksum(byte[] data, int pos, int length) {
        byte cs = 0x00;
        for (int i = 0; i < length; i++) cs ^= data[pos + i];

        return cs;
    }

    public static byte[] copyFromIndex(byte[] data, int start) {
        return subBytes(data, start, data.length - start);
    }

    public static byte[] subBytes(byte[] data, int pos, int length) {
        byte[] res = new byte[length];

        System.arraycopy(data, pos, res, 0, length);

        return res;
    }

    /**
     * level is in tenths of the stream maximum, using integer division: a maximum of 15 with level
     * 7 gives 15 * 7 / 10 = 10.
     */
    public static void setVolumeLevel(Context context, int level) {

        AudioManager audio = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);

        int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        maxVol = maxVol * level / 10;

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);

    }

    /**
     * Picks a ratio in tenths and applies it to the music-stream maximum, as setVolumeLevel does.
     * When the VO value from the config file compares equal to the empty literal, the ratio comes
     * from a table checked first by brand and then by model, with 10 as the default. Otherwise the
     * value is parsed with Integer.parseInt, which throws NumberFormatException on non-numeric
     * text, and nothing here catches it.
     */
    public static void autoAdjustVolume(Context context) {

        AudioManager audio = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);

        int maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;

        SdkLog.logInfo(model);
        SdkLog.logInfo(brand);

        PropertyFile file = new PropertyFile("voicemodem.cfg");
        String level = file.getValue("VO");

        int ratio = 10;

        if (level == "") {
            if (brand.equals("MOTO") ||
                    brand.equals("MOTO_RTEU") ||
                    brand.equals("motorola")) {

                SdkLog.logInfo("MOTO 4");

                ratio = 4;

            } else if (brand.equals("google")) {

                SdkLog.logInfo("google 8");

                ratio = 8;

            } else if (model.equals("OMAP_SS")) {

                SdkLog.logInfo("Volume for OMAP_SS is 6");

                ratio = 6;

            } else if (model.equals("Lenovo A366t")) {

                SdkLog.logInfo("Volume for Lenovo A366t is 10");

                ratio = 10;

            } else if (model.equals("Lenovo A66t")) {

                SdkLog.logInfo("Volume for Lenovo A66t is 8");

                ratio = 8;

            } else if (model.equals("U9200")) {

                SdkLog.logInfo("Volume for U9200 is 8");

                ratio = 8;

            } else if (model.equals("LG-P970")) {

                SdkLog.logInfo("Volume for LG-P970 is 10");

                ratio = 10;

            } else if (model.equals("HUAWEI T8600")) {

                SdkLog.logInfo("Volume for HUAWEI T8600 is 4");

                ratio = 4;

            } else if (model.equals("C8500")) {

                SdkLog.logInfo("Volume for HUAWEI C8500 is 8");

                ratio = 8;

            } else if (model.equals("ZTE U970")) {

                SdkLog.logInfo("Volume for ZTE U970 is 4");

                ratio = 4;

            } else if (model.equals("ZTE U930")) {

                SdkLog.logInfo("Volume for ZTE U930 is 4");

                ratio = 4;

            } else if (model.equals("MT887")) {

                SdkLog.logInfo("Volume for MT887 is 4");

                ratio = 4;

            } else if (model.equals("Coolpad W706")) {

                SdkLog.logInfo("Volume for W706 is 8");

                ratio = 8;

            } else {

                SdkLog.logInfo(model + " 10");

                ratio = 10; //Fill all the volume for the rest of phones

            }
        } else {

            SdkLog.logInfo("Trying Volume: " + level);

            ratio = Integer.parseInt(level);
        }
        maxVol = maxVol * ratio / 10;

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, AudioManager.FLAG_PLAY_SOUND);

    }

    /**
     * Formats stack frame index 3 of the current thread as class, method and line number, each
     * followed by a space.
     */
    public static String getCallerLocation() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        StackTraceElement element = stackTrace[3];

        StringBuilder builder = new StringBuilder();
        builder.append(element.getClassName());
        builder.append(" ");
        builder.append(element.getMethodName());
        builder.append(" ");
        builder.append(element.getLineNumber());
        builder.append(" ");

        return (builder.toString());
    }


}
