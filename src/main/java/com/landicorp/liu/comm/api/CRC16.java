/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, with polynomial 0x1021, initial
 * value 0xFFFF and no final XOR.
 */
package com.landicorp.liu.comm.api;

public class CRC16 {
	public short getCrc(byte[] bytes){
		int crc = 0xFFFF;
		int polynomial = 0x1021;

		for (int index = 0; index < bytes.length; index++) {
			byte b = bytes[index];
			for (int i = 0; i < 8; i++) {
				boolean bit = ((b >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit) {
					crc ^= polynomial;
				}
			}
		}
		// Results above 0x7FFF come back as negative shorts after the cast.
		crc &= 0xffff;
		return (short) crc;
	}
}
