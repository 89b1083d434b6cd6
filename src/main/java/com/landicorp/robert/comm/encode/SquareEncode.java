/*
 * Turns bytes into 16-bit PCM samples of a two-level square wave for audio output. The constructor
 * derives the samples per bit (moduleWidth) from the play sample and baud rates and builds four
 * one-bit waveforms. Each encode helper then appends one waveform per bit, picking the polarity
 * from the sign of the sample just before it, so the level changes at each bit boundary.
 * ACEncodeData lays out a frame as a lead guide, the caller's bytes, fixed padding bytes and a
 * trailing guide, and LengthOfEncodeData gives the buffer size that layout needs. Every helper
 * takes a write position and returns the position after what it wrote, so calls chain.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class SquareEncode extends Encode {
	public static final int BIT0 = 0x0;
	public static final int BIT1 = 0x1;
	/**
	 * Bit-1 waveforms spend half a module on one rail and half on the other, so a 1 carries an
	 * extra level change mid-bit; the _1 form starts high and the _2 form starts low.
	 */
	protected short[] bit1_1 = null;
	protected short[] bit1_2 = null;
	/**
	 * Bit-0 waveforms hold one level for the whole module: _1 high, _2 low.
	 */
	protected short[] bit0_1 = null;
	protected short[] bit0_2 = null;

	/**
	 * Guide lengths in bit modules: 40 ones before the data, 6 zeros after.
	 */
	protected final int COUNT_PREGUIDE = 40;
	protected final int COUNT_POSTGUIDE = 6;

	/**
	 * Ten bytes of 0x5, set in the constructor and encoded after every payload.
	 */
	protected byte[] mPaddingChars = new byte[10];

	protected int playBaudRate = 0;

	protected int playSampleRate = 0;
	protected int moduleWidth = 0;

	public SquareEncode(CSetting setting) {

		playBaudRate = setting.getPlayBaudRate();
		playSampleRate = setting.getPlaySampleRate();
		// Integer division, e.g. 44100 / 4410 gives 10 samples per bit; a result below 4 makes
		// initWaveBuffer throw, and a baud rate of 0 throws ArithmeticException here.
		moduleWidth = playSampleRate / playBaudRate;
		for (int i = 0; i < mPaddingChars.length; i++) {
			mPaddingChars[i] = 0x5;
		}
		// 初始化波形
		initWaveBuffer(moduleWidth);
	}

	protected void initWaveBuffer(int moduleWidth) {
		// At least 4 samples are needed so that index 0, half - 1, half and moduleWidth - 1 are
		// four distinct samples for the edge values set below.
		if (moduleWidth < 4) {
			throw new IllegalArgumentException(
					"SquareEncode Exception:NOT SUPPORT ARGUMENTS [moduleWidth = "
							+ moduleWidth + "]");
		}
		// For odd widths the second half is one sample longer, e.g. width 5 gives 2 high and then
		// 3 low samples in bit1_1.
		int half = moduleWidth / 2;
		bit1_1 = new short[moduleWidth];
		bit1_2 = new short[moduleWidth];
		bit0_1 = new short[moduleWidth];
		bit0_2 = new short[moduleWidth];
		for (int i = 0; i < half; i++) {
			bit1_1[i] = (short) +32767;
			bit1_2[i] = (short) -32768;
			bit0_1[i] = (short) +32767;
			bit0_2[i] = (short) -32768;
		}
		for (int i = half; i < moduleWidth; i++) {
			bit1_1[i] = (short) -32768;
			bit1_2[i] = (short) +32767;
			bit0_1[i] = (short) +32767;
			bit0_2[i] = (short) -32768;
		}
		// 边沿采样点取60%幅值
		bit1_1[half - 1] = (short) (32767 * 0.6);
		// The first and last samples of every waveform, and the two around the mid-bit edge of the
		// bit-1 forms, become about ±19660, keeping the sign of the rail they sit on.
		bit1_1[0] = (short) (32767 * 0.6);
		bit1_1[moduleWidth - 1] = -(short) (32767 * 0.6);
		bit1_1[half] = -(short) (32767 * 0.6);
		bit1_2[half - 1] = -(short) (32767 * 0.6);
		bit1_2[0] = -(short) (32767 * 0.6);
		bit1_2[moduleWidth - 1] = (short) (32767 * 0.6);
		bit1_2[half] = (short) (32767 * 0.6);
		bit0_1[moduleWidth - 1] = (short) (32767 * 0.6);
		bit0_1[0] = (short) (32767 * 0.6);
		bit0_2[moduleWidth - 1] = -(short) (32767 * 0.6);
		bit0_2[0] = -(short) (32767 * 0.6);
	}

	// =========================辅助函数========================================================
	protected int FillLeadGuideData(short[] data, int startIndex, int count) {
		return FillGuideData(data, startIndex, count, BIT1);
	}

	protected int FillBackGuideData(short[] data, int startIndex, int count) {
		return FillGuideData(data, startIndex, count, BIT0);
	}

	/**
	 * Writes count guide modules of one bit value. nSide is 1 when the preceding sample is
	 * positive, and 0 at the start of the buffer or after a zero or negative sample.
	 */
	protected int FillGuideData(short[] data, int startIndex, int count,
			int nPresuppose) {
		int nSide = 0;
		if (startIndex > 0) {
			nSide = (data[startIndex - 1] > 0) ? 1 : 0;
		}
		int index = startIndex;
		// Zeros alternate high and low each module, starting opposite to nSide, e.g. after a
		// positive sample: bit0_2, bit0_1, bit0_2...
		if (nPresuppose == BIT0) {
			for (int i = 0; i < count; ++i) {
				short[] waveSamples = (((i & 1) == nSide) ? bit0_1 : bit0_2);
				System.arraycopy(waveSamples, 0, data, index,
						waveSamples.length);
				index += waveSamples.length;
			}
			return index;
		} else if (nPresuppose == BIT1) {
			// A bit-1 waveform ends on the opposite rail from where it starts, so repeating the
			// same form keeps changing level at each boundary; nSide chooses only the form.
			short[] waveSamples = (nSide == 1) ? bit1_2 : bit1_1;
			for (int i = 0; i < count; ++i) {
				System.arraycopy(waveSamples, 0, data, index,
						waveSamples.length);
				index += waveSamples.length;
			}
			return index;
		}
		// Any other nPresuppose writes nothing and returns startIndex.
		return index;
	}

	/**
	 * Appends one bit module; any non-zero value counts as 1. The first sample is negative after a
	 * positive previous sample and positive otherwise.
	 */
	protected int ACEncodeBit(short[] data, int startIndex, int value) {
		int index = startIndex;
		if (value != BIT0) {
			short[] waveSamples = bit1_1;
			if (index > 0 && data[index - 1] > 0) {
				waveSamples = bit1_2;
			}
			System.arraycopy(waveSamples, 0, data, index, waveSamples.length);
			index += waveSamples.length;
		} else {
			short[] waveSamples = bit0_1;
			if (index > 0 && data[index - 1] > 0) {
				waveSamples = bit0_2;
			}
			System.arraycopy(waveSamples, 0, data, index, waveSamples.length);
			index += waveSamples.length;
		}
		return index;
	}

	/**
	 * Each byte becomes 11 modules: a 0 start bit, 8 data bits least significant first, a parity
	 * bit that is 1 when the byte has an odd number of ones (so the 9 bits carry an even count),
	 * and a 1 stop bit. E.g. 0x05 has two ones, so its parity bit is 0.
	 */
	protected int ACEncodeByte(short[] data, int startIndex, byte value) {
		int index = startIndex;
		int nSum = 0;
		if (data != null) {
			index = ACEncodeBit(data, index, BIT0);
			for (int i = 0; i < 8; i++) {
				int nBit = ((value >> i) & 0x1);
				index = ACEncodeBit(data, index, nBit);
				nSum += nBit;
			}
			index = ACEncodeBit(data, index, ((nSum & 0x1) == 0x1 ? 1 : 0));
			index = ACEncodeBit(data, index, BIT1);
		}
		return index;
	}

	/**
	 * Encodes the first count bytes; a count above byteStream.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int ACEncodeByteStream(short[] data, int startIndex,
			byte[] byteStream, int count) {
		int index = startIndex;
		if (data != null) {
			for (int i = 0; i < count; ++i) {
				index = ACEncodeByte(data, index, byteStream[i]);
			}
		}
		return index;
	}

	/**
	 * The layout follows the term order in LengthOfEncodeData: 40 lead modules, the payload, the
	 * padding bytes, then 6 trailing modules.
	 */
	protected int ACEncodeData(short[] data, int startIndex, byte[] value,
			int count) {
		int index = startIndex;
		if (data != null) {
			index = FillLeadGuideData(data, index, COUNT_PREGUIDE);
			index = ACEncodeByteStream(data, index, value, count);
			index = ACEncodeByteStream(data, index, mPaddingChars,
					mPaddingChars.length);
			index = FillBackGuideData(data, index, COUNT_POSTGUIDE);
		}
		return index;
	}

	/**
	 * Writes muteLength zero samples, or nothing for zero or a negative length; a bit written next
	 * starts high because the previous sample is not positive.
	 */
	protected int ACEncodeMuteStream(short[] data, int startIndex,
			int muteLength) {
		int index = startIndex;
		int count = muteLength;
		while (count > 0) {
			data[index++] = 0;
			count--;
		}
		return index;
	}

	@Override
	public int EncodeData(short[] data, int startIndex, byte[] byteData,
			int count) {
		return ACEncodeData(data, startIndex, byteData, count);
	}

	@Override
	public int EncodeMuteStream(short[] data, int startIndex, int muteLength) {
		return ACEncodeMuteStream(data, startIndex, muteLength);
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int nSum = 0;
		nSum = bit0_1.length * COUNT_PREGUIDE + bit0_1.length * 11
				* data.length + bit0_1.length * 11 * mPaddingChars.length
				+ bit0_1.length * COUNT_POSTGUIDE;
		return nSum;
	}
}
