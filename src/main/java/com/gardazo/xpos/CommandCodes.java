/*
 * Integer constants visible to subclasses and to this package, each named after its own value, so
 * a name tells the number but not its meaning.
 */
package com.gardazo.xpos;

public class CommandCodes {
    protected static final int CODE_0 = 0;

    protected static final int CODE_35 = 35;
    /**
     * Holds the same value as CODE_35, so the two cannot be separate case labels in one switch.
     */
    protected static final int CODE_35_ALT = 35;

    protected static final int CODE_33 = 33;

    protected static final int CODE_40 = 40;

    protected static final int CODE_54 = 54;

    protected static final int CODE_39 = 39;

    protected static final int CODE_32 = 32;

    protected static final int CODE_49 = 49;

    protected static final int CODE_50 = 50;

    protected static final int CODE_36 = 36;

    protected static final int CODE_37 = 37;

    protected static final int CODE_38 = 38;

    protected static final int CODE_34 = 34;

    protected static final int CODE_51 = 51;

    protected static final int CODE_52 = 52;

    protected static final int CODE_53 = 53;

    protected static final int CODE_41 = 41;

    protected static final int CODE_48 = 48;
}
