package com.bbpos.swiper;

import android.util.Base64;

final class Base64Coder
{
	/** Standard alphabet with padding, on one line. */
	static char[] encode(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP).toCharArray(); }

	private Base64Coder() { }
}
