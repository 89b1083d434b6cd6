package com.bbpos.swiper;

final class AudioConfig
{
	/** Sample rate in Hz. */
	static final int DEFAULT = 44100;

	private AudioConfig() { }
}
