/*
 * Resource IDs for the base and app themes.
 */
package com.ralnoro.mpos.android;

public final class R$style {
	public static int AppBaseTheme=0x7f050000;
	public static int AppTheme=0x7f050001;
}
