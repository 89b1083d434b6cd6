/*
 * Holds the integer resource identifier for the ic_launcher drawable.
 */
package com.landicorp.robert.audiodriver;

public final class R$drawable {
    public static int ic_launcher = 2130837504;
}
