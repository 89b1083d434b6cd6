package com.bbpos.swiper;

import java.io.ByteArrayOutputStream;

/**
 * Tones for the swiper, as 44.1 kHz 8-bit stereo PCM (unsigned, left then right). The power tone
 * charges the swiper; a command is the power tone followed by the command tone, which the swiper
 * answers. The right channel carries the left inverted, or the same when alt is set.
 */
final class WaveformGenerator
{
	private static final int SAMPLE_RATE = 44100;
	private static final int POWER_HALF_PERIOD = 2;
	private static final int COMMAND_HALF_PERIOD = 40;
	private static final int BIT_SAMPLES = 16;
	private static final double TRACK_SEC = 0.1;

	static byte[] createCommandWave(double chargeSec, double preambleSec, boolean alt)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tone(out, frames(chargeSec), POWER_HALF_PERIOD, alt, false);
		tone(out, frames(preambleSec), COMMAND_HALF_PERIOD, alt, false);
		return out.toByteArray();
	}

	/** The power tone, then the FID byte F2F coded: eight 0 bits, a 1 start bit, low bit first. */
	static byte[] createSetFidWave(int fid, double sec)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tone(out, frames(sec), POWER_HALF_PERIOD, false, false);
		int level = 1;
		int bits = (fid & 0xFF) << 9 | 1 << 8;
		for (int i = 0; i < 19; i++) {
			level = -level;
			int bit = (bits >> i) & 1;
			for (int n = 0; n < BIT_SAMPLES; n++) {
				if (bit == 1 && n == BIT_SAMPLES / 2) level = -level;
				frame(out, 128 + 127 * level, false);
			}
		}
		return out.toByteArray();
	}

	static byte[] createIntroWave(boolean alt)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tone(out, frames(TRACK_SEC), POWER_HALF_PERIOD, alt, false);
		return out.toByteArray();
	}

	/** The power tone fading out. */
	static byte[] createOutroWave()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tone(out, frames(TRACK_SEC), POWER_HALF_PERIOD, false, true);
		return out.toByteArray();
	}

	private static int frames(double sec) { return (int) Math.round(sec * SAMPLE_RATE); }

	private static void tone(ByteArrayOutputStream out, int frames, int halfPeriod, boolean alt, boolean fade)
	{
		for (int n = 0; n < frames; n++) {
			int amplitude = fade ? 127 * (frames - n) / frames : 127;
			frame(out, (n / halfPeriod) % 2 == 0 ? 128 + amplitude : 128 - amplitude, alt);
		}
	}

	private static void frame(ByteArrayOutputStream out, int left, boolean alt)
	{
		out.write(left);
		out.write(alt ? left : 256 - left);
	}
}
