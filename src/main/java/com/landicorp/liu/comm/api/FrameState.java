package com.landicorp.liu.comm.api;

/**
 * Receive state of a Bluetooth frame, in the order of its fields.
 */
public enum FrameState {
    STX, FRAMETYPE, FRAMENUMBER_HI, FRAMENUMBER_LO, FRAMELENGTH_HI, FRAMELENGTH_LO, FRAMEDATA, FRAMELRC, FRAMEETX;

    public static FrameState[] allValues() {
        return values();
    }
}
