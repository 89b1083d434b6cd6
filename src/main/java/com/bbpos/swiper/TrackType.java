package com.bbpos.swiper;

/** Which buffer PlaybackTask streams; 0 stands for none. */
final class TrackType
{
	static final int INTRO = 1;
	static final int OUTRO = 2;

	private TrackType() { }
}
