package com.landicorp.robert.comm.decode;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Turns recorded PCM samples into frames.
 */
public abstract class Decode {
	public abstract void InitDecoder(CSetting setting);

	/**
	 * Returns the count of frames now waiting for GetDecodeResult.
	 */
	public abstract int DecodeDataStream(short[] waveData);

	/**
	 * Returns the next decoded frame, or null when none waits.
	 */
	public abstract byte[] GetDecodeResult();
}
