package com.bbpos.swiper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An instance is the signal detector: it reads the swiper's reply one sample at a time. The reply
 * is F2F (biphase) coded: the level flips at the start of every bit and once more in the middle
 * of a 1. At least MIN_LEADING_ZEROS 0 bits come first, then a 1 as start bit, then the bytes,
 * low bit first. The packet is ready when the signal falls silent for two bit times.
 * The static helpers do hex and two-key triple DES (ECB, 8-byte blocks).
 */
final class CryptoUtil
{
	private static final int BIT_RATE = 2756;
	private static final int LEVEL = 2048;
	private static final int MIN_LEADING_ZEROS = 8;

	private final int threshold;
	private final int defaultBitSamples;

	private SignalState state = SignalState.IDLE;
	private int polarity;
	private int sinceEdge;
	private int bitSamples;
	private boolean halfBit;
	private boolean started;
	private int leadingZeros;
	private int current;
	private int bitCount;
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private byte[] packet = new byte[0];

	CryptoUtil(int sampleRate, int mode, int level)
	{
		threshold = (LEVEL >> mode) + level;
		defaultBitSamples = sampleRate / BIT_RATE;
	}

	/** True when this sample completes a packet; getPacket then returns it. */
	final boolean processSample(short sample)
	{
		int p = sample > threshold ? 1 : sample < -threshold ? -1 : 0;
		if (state == SignalState.IDLE) {
			if (p == 0) return false;
			state = SignalState.RECEIVING;
			polarity = p;
			sinceEdge = 0;
			bitSamples = defaultBitSamples;
			halfBit = false;
			started = false;
			leadingZeros = 0;
			current = 0;
			bitCount = 0;
			bytes.reset();
			return false;
		}
		++sinceEdge;
		if (p != 0 && p != polarity) {
			polarity = p;
			if (sinceEdge * 4 < bitSamples * 3) {
				// a 1 shows as two half-bit intervals
				halfBit = !halfBit;
				if (!halfBit) addBit(1);
			} else {
				halfBit = false;
				bitSamples = (bitSamples * 3 + sinceEdge) / 4;
				addBit(0);
			}
			sinceEdge = 0;
			return false;
		}
		if (sinceEdge > 2 * bitSamples) {
			state = SignalState.IDLE;
			if (bytes.size() > 0) {
				packet = bytes.toByteArray();
				return true;
			}
		}
		return false;
	}

	private void addBit(int bit)
	{
		if (!started) {
			if (bit == 0) ++leadingZeros;
			else if (leadingZeros >= MIN_LEADING_ZEROS) started = true;
			else leadingZeros = 0;
			return;
		}
		current |= bit << bitCount;
		if (++bitCount == 8) {
			bytes.write(current);
			current = 0;
			bitCount = 0;
		}
	}

	final byte[] getPacket() { return packet; }

	final boolean isSignalDetected() { return state != SignalState.IDLE; }

	final SignalState getState() { return state; }

	/** An empty array when the data is not whole 8-byte blocks. */
	static byte[] encrypt(byte[] key, byte[] data) { return crypt(Cipher.ENCRYPT_MODE, key, data); }

	static byte[] decrypt(byte[] key, byte[] data) { return crypt(Cipher.DECRYPT_MODE, key, data); }

	private static byte[] crypt(int mode, byte[] key, byte[] data)
	{
		// K1 K2 K1
		byte[] key24 = Arrays.copyOf(key, 24);
		System.arraycopy(key, 0, key24, 16, 8);
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key24, "DESede"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) { return new byte[0]; }
	}

	/** Two hex digits per byte; an odd last digit is dropped. */
	static byte[] toBytes(String hex)
	{
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	static String toHex(byte[] data) { return toHexString(data, 0, data.length); }

	/** Upper-case hex of len bytes from off, cut at the end of the array. */
	static String toHexString(byte[] data, int off, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = off; i < off + len && i < data.length; i++)
			sb.append(String.format("%02X", data[i] & 0xFF));
		return sb.toString();
	}

	/** len bytes from off as ASCII, cut at the end of the array. */
	static String toAsciiString(byte[] data, int off, int len)
	{
		if (off >= data.length) return "";
		return new String(data, off, Math.min(len, data.length - off), StandardCharsets.US_ASCII);
	}
}
