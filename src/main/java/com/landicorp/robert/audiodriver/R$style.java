/*
 * Holds integer resource identifiers for the AppBaseTheme and AppTheme styles.
 */
package com.landicorp.robert.audiodriver;

public final class R$style {
    public static int AppBaseTheme = 2130968576;
    public static int AppTheme = 2130968577;
}
