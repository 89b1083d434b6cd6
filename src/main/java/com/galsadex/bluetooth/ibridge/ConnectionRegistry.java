/*
 * Keeps the active ConnectedThreads, matched to devices by equals, in a list guarded by a private
 * lock array. Lookup, addition and clearing all synchronize on that lock. write forwards bytes to
 * the thread whose device matches and does nothing when there is none. The manager passed to the
 * constructor is not kept.
 */
package com.galsadex.bluetooth.ibridge;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * BT IBridge Connection注册类
 */
final class ConnectionRegistry {
	private List connectedThreads = new ArrayList();
	private byte[] lock = new byte[0];

    ConnectionRegistry(ConnectionManager manager) {
    }

    public final void write(BluetoothIBridgeDevice device, byte[] target,int len)
    {
        BluetoothIBridgeAdapter.log("write data in Connections:"+len);
    	// A null device, null data, or a len of zero or less is ignored without any error.
    	if ((device != null) && (target != null) && (len > 0))
    	{
    		ConnectedThread connectedThread = findConnection(device);
    		if (connectedThread != null) {
				connectedThread.write(target,len);
			}
    	}
    }

    /**
     * 加载蓝牙connection线程
     * @param connectedThread
     */
    public final void addConnection(ConnectedThread connectedThread)
    {
    	// An existing thread for the same device is removed from the list but not cancelled here,
    	// so a new connection takes over the device's entry.
    	ConnectedThread connectedThreadInRegistry = findConnection(connectedThread.getDevice());
    	if (connectedThreadInRegistry != null) {
    		synchronized (this.lock)
    		{
    			this.connectedThreads.remove(connectedThreadInRegistry);
    		}
    	}
    	synchronized (this.lock)
    	{
    		this.connectedThreads.add(connectedThread);
    	}
    }
    
    final ConnectedThread findConnection(BluetoothIBridgeDevice dev)
    {
    	ConnectedThread connectedThread = null;
    	synchronized (this.lock)
    	{
    		Iterator iterator = this.connectedThreads.iterator();
    		while (iterator.hasNext())
    		{
    			ConnectedThread currentThread = (ConnectedThread)iterator.next();
    			// equals is called on the argument, so findConnection needs a non-null dev.
    			if (dev.equals(currentThread.getDevice()))
    			{
    				connectedThread = currentThread;
    				break;
    			}
    		}
    	}
    	return connectedThread;
    }

    public final void clear()
    {
    	synchronized (this.lock)
    	{
    		this.connectedThreads.clear();
    	}
    }

    public final void closeAll()
    {
    	synchronized (this.lock)
    	{
    		// cancel closes each thread's socket, and each thread's own read loop then reports the
    		// disconnect through the handler.
    		Iterator iterator = this.connectedThreads.iterator();
    		while (iterator.hasNext())
    		{
    			ConnectedThread connectedThread = (ConnectedThread)iterator.next();
    			if (connectedThread != null) {
    				connectedThread.cancel();
    			}
    		}
    	}
    	this.connectedThreads.clear();
    }
}
