/*
 * Holds the integer resource identifier for the app_name string.
 */
package com.landicorp.robert.audiodriver;

public final class R$string {
    public static int app_name = 2130903040;
}
