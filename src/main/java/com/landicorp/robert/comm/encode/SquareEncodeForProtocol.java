/*
 * Extends the square-wave encoder to prepend a fixed tone before parameter frames. A frame counts
 * as a parameter frame when its second byte equals 80 ('P'), where CommPackage places the frame
 * type. EncodeData and LengthOfEncodeData apply the same test, so the size estimate includes the
 * tone.
 */
package com.landicorp.robert.comm.encode;

import com.landicorp.robert.comm.setting.CSetting;

public class SquareEncodeForProtocol extends SquareEncode {

	protected short[] mSineWave = null;

	/**
	 * 880 × 15 = 13200 samples.
	 */
	protected final int SINE_WAVE_SIZE = 880 * 15;

	public SquareEncodeForProtocol(CSetting setting) {
		super(setting);
		// 初始化正弦波
		mSineWave = new short[SINE_WAVE_SIZE];
		// Repeats 0, 30000, 0, -30000, a tone at a quarter of the play sample rate.
		for (int i = 0; i < SINE_WAVE_SIZE; i++) {
			if (i % 4 == 0) {
				mSineWave[i] = 0;
			} else if (i % 4 == 1) {
				mSineWave[i] = (short) 30000;
			} else if (i % 4 == 2) {
				mSineWave[i] = 0;
			} else {
				mSineWave[i] = (short) -30000;
			}
		}
	}

	protected int EncodeSineWave(short[] data, int startIndex, int count) {
		int index = startIndex;
		System.arraycopy(mSineWave, 0, data, index, mSineWave.length);
		index += mSineWave.length;
		return index;
	}

	@Override
	public int EncodeData(short[] data, int startIndex, byte[] byteData,
			int count) {
		int index = startIndex;
		if (byteData.length >= 2) {
			int nDataType = byteData[1];
			// 参数帧 ('P') 前加正弦波
			if (nDataType == 80) {
				// Copies the whole tone; the count argument does not change its length.
				index = EncodeSineWave(data, index, count);
			}
		}
		index = super.EncodeData(data, index, byteData, count);
		return index;
	}

	@Override
	public int LengthOfEncodeData(byte[] data) {
		int nSum = 0;
		if (data.length >= 2) {
			int nDataType = data[1];
			if (nDataType == 80) {
				nSum += mSineWave.length;
			}
		}
		nSum += super.LengthOfEncodeData(data);
		return nSum;
	}
}
