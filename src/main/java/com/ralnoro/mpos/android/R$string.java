/*
 * Resource IDs for the app name, settings action and greeting strings.
 */
package com.ralnoro.mpos.android;

public final class R$string {
	public static int action_settings=0x7f040002;
	public static int app_name=0x7f040000;
	public static int hello_world=0x7f040001;
}
