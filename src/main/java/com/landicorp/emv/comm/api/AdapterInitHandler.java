/*
 * Fetches the default Bluetooth adapter on this handler's looper when message 1 arrives, then
 * wakes a thread waiting on manager.lock.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class AdapterInitHandler extends Handler{
    
	private BluetoothManager manager;

    public AdapterInitHandler(BluetoothManager bm,Looper looper) {
        super(looper);
        manager=bm;
    }

    
    @Override
    public void handleMessage(Message msg) {
    	synchronized (manager.lock) {
    		if(msg.what==1){
    			manager.defaultAdapter=BluetoothAdapter.getDefaultAdapter();
    			// Notifies only after defaultAdapter is assigned, still inside the lock, so the
    			// woken waiter sees the adapter.
    			manager.lock.notify();
    		}
		}
    }

}
