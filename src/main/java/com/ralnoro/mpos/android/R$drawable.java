/*
 * Holds the launcher icon's drawable resource ID as a static int.
 */
package com.ralnoro.mpos.android;

public final class R$drawable {
	public static int ic_launcher=0x7f020000;
}
