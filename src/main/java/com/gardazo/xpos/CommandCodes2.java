/*
 * Holds integer constants, each named after its own value, visible to this package and to
 * subclasses for use as codes.
 */
package com.gardazo.xpos;

public class CommandCodes2 {

    protected static final int CODE_30001 = 30001;
    protected static final int CODE_30002 = 30002;
    protected static final int CODE_30003 = 30003;
    protected static final int CODE_30005 = 30005;
    protected static final int CODE_30006 = 30006;
    protected static final int CODE_30007 = 30007;
    protected static final int CODE_30008 = 30008;
    protected static final int CODE_30009 = 30009;
    protected static final int CODE_30011 = 30011;
    protected static final int CODE_30012 = 30012;
    protected static final int CODE_30013 = 30013;
    protected static final int CODE_30014 = 30014;
    protected static final int CODE_30020 = 30020;
}
