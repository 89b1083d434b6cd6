/*
 * Computes CRC-32 checksums with java.util.zip.CRC32 and returns the four checksum bytes through
 * byteArrayToHexString. getcrc32Checksum feeds the trimmed input straight to hexStringToByteArray,
 * while check32Checksum first passes the trimmed text through stringToHexString.
 */
package com.ralnoro.mpos.android.utils;

import java.util.zip.CRC32;

public class Crc32 {

	public String getcrc32Checksum(String checksum) {

		byte[] bytes = DataTypeConverter.hexStringToByteArray(checksum.trim());

		CRC32 crc32 = new CRC32();
		crc32.reset();
		crc32.update(bytes, 0, bytes.length);
		long crc32Value = crc32.getValue();
		byte[] crc32LSB = new byte[4];
		// getValue gives an unsigned 32-bit value in a long, written here high byte first. For
		// example, the CRC-32 of ASCII "123456789" is 0xCBF43926, which gives bytes CB F4 39 26.
		crc32LSB[0] = (byte) (crc32Value >>> 24);
		crc32LSB[1] = (byte) (crc32Value >>> 16);
		crc32LSB[2] = (byte) (crc32Value >>> 8);
		crc32LSB[3] = (byte) crc32Value;

		return DataTypeConverter.byteArrayToHexString(crc32LSB);
	}
	

	public String check32Checksum(String pcChecksum) {
		
		System.out.println(""+DataTypeConverter.hexStringToByteArray(DataTypeConverter.stringToHexString(pcChecksum.trim())));

		byte[] bytes = DataTypeConverter.hexStringToByteArray(DataTypeConverter.stringToHexString(pcChecksum.trim()));
		CRC32 crc32 = new CRC32();
		crc32.reset();
		crc32.update(bytes, 0, bytes.length);
		long crc32Value = crc32.getValue();
		byte[] crc32LSB = new byte[4];
		crc32LSB[0] = (byte) (crc32Value >>> 24);
		crc32LSB[1] = (byte) (crc32Value >>> 16);
		crc32LSB[2] = (byte) (crc32Value >>> 8);
		crc32LSB[3] = (byte) crc32Value;

		String crcValue=DataTypeConverter.byteArrayToHexString(crc32LSB);
		System.out.println("crc32Value :"+crcValue);
		return crcValue;
	}
}
