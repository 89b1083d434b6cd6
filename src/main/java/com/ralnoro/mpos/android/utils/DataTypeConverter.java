package com.ralnoro.mpos.android.utils;

/**
 * Conversions between text, bytes and hex. Hex comes out in upper case, since kpc codes are looked
 * up case-sensitively in ProtocolMapping. Text takes one byte per character, e.g. "|" gives "7C".
 */
public class DataTypeConverter {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	public static String byteToHexString(byte value) {
		return "" + HEX_DIGITS[(value >> 4) & 0x0F] + HEX_DIGITS[value & 0x0F];
	}

	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			hex.append(byteToHexString(value));
		}
		return hex.toString();
	}

	public static byte hexStringToByte(String hex) {
		return (byte) Integer.parseInt(hex, 16);
	}

	public static byte[] hexStringToByteArray(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = hexStringToByte(hex.substring(i * 2, i * 2 + 2));
		}
		return bytes;
	}

	public static String stringToHexString(String text) {
		StringBuilder hex = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			hex.append(byteToHexString((byte) text.charAt(i)));
		}
		return hex.toString();
	}

	public static String hexStringToString(String hex) {
		StringBuilder text = new StringBuilder(hex.length() / 2);
		for (byte value : hexStringToByteArray(hex)) {
			text.append((char) (value & 0xFF));
		}
		return text.toString();
	}
}
