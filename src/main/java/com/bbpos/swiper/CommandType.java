package com.bbpos.swiper;

/** Commands for AudioSwiperReader. SwiperApi and the reader spell some of them differently. */
final class CommandType
{
	static final int SWIPE_CARD = 1;
	static final int DETECT_SWIPER = 2;
	static final int GET_KSN = 3;
	static final int GET_FIRMWARE_VERSION = 4;
	static final int GET_BATTERY_VOLTAGE = 5;
	static final int SET_FID = 6;

	static final int CARD_SWIPE = SWIPE_CARD;
	static final int DECODE_CARD = DETECT_SWIPER;
	static final int FIRMWARE_VERSION = GET_FIRMWARE_VERSION;
	static final int BATTERY_VOLTAGE = GET_BATTERY_VOLTAGE;

	private CommandType() { }
}
