package com.landicorp.robert.comm.encode;

/**
 * Turns bytes into PCM samples. Each Encode method writes from offset on and returns the index
 * after the last sample written.
 */
public abstract class Encode {
	public abstract int EncodeData(short[] buf, int offset, byte[] data, int count);

	public abstract int EncodeMuteStream(short[] buf, int offset, int length);

	public abstract int LengthOfEncodeData(byte[] data);
}
