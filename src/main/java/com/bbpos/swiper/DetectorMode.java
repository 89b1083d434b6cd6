package com.bbpos.swiper;

/** Sensitivity of the signal detector: each step halves the level a sample must pass. */
final class DetectorMode
{
	static final int DEFAULT = 0;
	static final int FIRST = 1;
	static final int SECOND = 2;
	static final int THIRD = 3;
	static final int FOURTH = 4;

	private DetectorMode() { }
}
