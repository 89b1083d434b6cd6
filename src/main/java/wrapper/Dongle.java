package wrapper;

/**
 * Types of devices
 */
public enum Dongle {
    QPOS,
    RI,
    /**
     * NONE means no dongle is selected; onDisconnected sets it.
     */
    NONE,
    JP
}
