package com.ralnoro.mpos.android.contract;

/**
 * Interface used to inform calling code when Discovery is finished.
 */
public interface IDeviceHandler {
    
    /**
     * Notification when discovery is complete.
     */
    void discoveryComplete();
}
