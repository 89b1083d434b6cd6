/*
 * Callback given a connection flag and a message about the link.
 */
package com.ralnoro.mpos.android.contract;

public interface IBleConnection {
    
    void processBleconnection(Boolean isConnected,String msg);
}
