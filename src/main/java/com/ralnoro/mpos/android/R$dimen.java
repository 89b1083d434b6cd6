/*
 * Resource IDs for the horizontal and vertical activity margins.
 */
package com.ralnoro.mpos.android;

public final class R$dimen {
	public static int activity_horizontal_margin=0x7f030000;
	public static int activity_vertical_margin=0x7f030001;
}
