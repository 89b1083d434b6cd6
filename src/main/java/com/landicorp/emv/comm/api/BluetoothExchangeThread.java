/*
 * Polls a connected Bluetooth socket until manager.receiverReady becomes true. Each pass holds
 * manager.stateLock, checks that the adapter is enabled, reads any available bytes and forwards a
 * copy to manager.downloadHandler as a what=2 message, then unlocks and sleeps 10 ms. A disabled
 * adapter, a failed read or a failed write posts arg1 20 to BluetoothManager.ctrlHandler. cancel2
 * closes the socket, taking stateLock first unless readBlockFlag shows a read is under way.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothSocket;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/*
 * This thread runs during a connection with a remote device.
 * It handles all incoming and outgoing transmissions.
 */
final class BluetoothExchangeThread extends Thread {
	private final InputStream inputStream;// can read stream with android operating system and can communicate with
						// device
	private final OutputStream outputStream;// can write stream with android operating system and can communicate with
							// device
	private BluetoothSocket socket;// with socket as an endpoint for sending and receiving data across
							// network
	private BluetoothManager manager;
	/**
	 * If the socket is null or its streams cannot be opened, both streams stay null; run then
	 * leaves through the null-socket branch or its NullPointerException handler without notifying
	 * ctrlThread.
	 */
	public BluetoothExchangeThread(BluetoothManager manager,BluetoothSocket socket ){
		
		this.manager = manager;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;
		BluetoothLog.w("BluetoothCommManager", "create ExchangeThread");
		// Get the BluetoothSocket input and output streams
		this.socket = socket;
		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			BluetoothLog.e("BluetoothCommManager", "temp sockets not created", e);
		}catch(NullPointerException e){
			BluetoothLog.e("BluetoothCommManager", "ExchangeThread--socket=null,return now", e);
		}
		// The temporaries let the final fields be assigned exactly once, whether or not the
		// streams were obtained.
		this.inputStream = tmpIn;
		this.outputStream = tmpOut;
		
	}

    public final void run() {
    	
    	int readLen;
    	// Keep listening to the InputStream while connected
    	byte[] buf = new byte[4096];
    	try {
    		while(manager.receiverReady==false){
    			
    			// stateLock is held for the whole check-and-read step so cancel2 cannot close the
    			// socket in the middle of it; every exit from the loop must release it.
    			manager.stateLock.lock();
    			if(manager.defaultAdapter.isEnabled()==false){// bluetooth was closed by user
    				BluetoothLog.w("BluetoothCommManager", "BluetoothAdapter is disabled");
    				if(null != manager.stateLock){
    					try{
    						manager.stateLock.unlock();
    	    			}catch(IllegalMonitorStateException e){
    	    				BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
    	    			}
    				}
    				// Disconnect is reported only when no stop was requested through
    				// receiverReady, so a close started that way is not reported as a lost link.
    				if((manager.receiverReady==false) && (null != BluetoothManager.ctrlHandler)){
        				Message msg = BluetoothManager.ctrlHandler.obtainMessage();
        				msg.arg1 = 20;// disconnect
        				msg.obj = null;
        				msg.sendToTarget();// send disconnect message to notify ctrlThread
        				
        			}
    				return;
    			}
	    		
    			if(socket != null){
    				
    				// Reading only when bytes are available keeps read from blocking while
    				// stateLock is held, so receiverReady and the adapter are rechecked on every
    				// pass.
    				if(inputStream.available() != 0){
    					
    					BluetoothLog.w("BluetoothCommManager", "begin read");
    					// The flag lets cancel2 close the socket without waiting for stateLock,
    					// which this thread holds for the whole read.
    					BluetoothManager.readBlockFlag = true;
    					BluetoothLog.w("BluetoothCommManager", "begin read------22222");
					 
    					for(int ii=0;ii<buf.length;ii++){
    						buf[ii] = 0;
    					}
						readLen = inputStream.read(buf);   // read data blocked     		        
    					BluetoothManager.readBlockFlag = false;
    					// Example: 37 available bytes give readLen 37, a 37-byte copy and a what=2
    					// message with arg1 37 and arg2 -1; the copy keeps the next read from
    					// overwriting bytes the handler still holds.
    					if(readLen > 0){
    						byte[] readBuffer = new byte[readLen];
						
    						System.arraycopy(buf, 0, readBuffer, 0, readLen);
						
    						BluetoothLog.e("BluetoothCommManager", "read thread readLen="+readLen);
    						// Bytes read while downloadHandler is null are dropped.
    						if(manager.downloadHandler != null)
    							manager.downloadHandler.obtainMessage(2, readLen, -1,
    									 readBuffer).sendToTarget(); // send complete frame
	 
    					}
    				}
    				
    			}else{
    				// socket is null here after cancel2 closed it or when none was given, so this
    				// exit releases the lock without notifying ctrlThread.
    				manager.stateLock.unlock();
    				return;
    			}
    			
    			manager.stateLock.unlock();
    			// Sleeping after the unlock gives cancel2 a 10 ms window to take stateLock.
    			try {
    				Thread.sleep(10);
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			  			
    			
    		}
    		
    		BluetoothLog.w("BluetoothCommManager", "user close device, so exit ExchangeThread");
    		return;
    		
    	}catch (IOException e) {
    		// Every stream call in the loop runs with stateLock held, so each catch releases it
    		// before returning.
    		BluetoothLog.e("BluetoothCommManager", "IOException in ExchangeThread run()");

    		if(null != manager.stateLock){
				try{
					manager.stateLock.unlock();
    			}catch(IllegalMonitorStateException exception){
    				BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
    			}
			}
    		if((manager.receiverReady==false) && (null != BluetoothManager.ctrlHandler)){
				Message msg = BluetoothManager.ctrlHandler.obtainMessage();
				msg.arg1 = 20;// disconnect
				msg.obj = null;
				msg.sendToTarget();// send disconnect message to notify ctrlThread
				
			}
    		return;// return will exit ExchangeThread thread
    	}catch (NullPointerException e) {
	    	//don't notify ctrlThread
    		e.printStackTrace();
    		BluetoothLog.e("BluetoothCommManager", "NullPointerException in ExchangeThread run()");
    		if(null != manager.stateLock){
				try{
					manager.stateLock.unlock();
    			}catch(IllegalMonitorStateException exception){
    				BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
    			}
			}
    		return;
    	}catch (Exception e) {
    		e.printStackTrace();
    		BluetoothLog.e("BluetoothCommManager", "unknown Exception in ExchangeThread run()");
    		if(null != manager.stateLock){
				try{
					manager.stateLock.unlock();
    			}catch(IllegalMonitorStateException exception){
    				BluetoothLog.e("BluetoothCommManager", "IllegalMonitorStateException when msocketLock.unlock() in ExchangeThread run()");
    			}
			}
    		return;
    	}


    }
    
    /**
     * Runs on the caller's thread without stateLock; a write failure posts disconnect arg1 20 even
     * when receiverReady is true.
     */
    public final void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
        } catch (IOException e) {
        	BluetoothLog.e("BluetoothCommManager", "Exception during write", e);
        	if (null != BluetoothManager.ctrlHandler) {
        		Message msg = BluetoothManager.ctrlHandler.obtainMessage();
        		msg.arg1 = 20;// disconnect
        		msg.obj = null;
        		msg.sendToTarget();// send disconnect message to notify ctrlThread
        	}
        }
    }

    public final void cancel2() {
    	
    	try {
    		boolean tryLock = false;
    		BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()");
    		
    		// During a read, run holds stateLock, so the socket is closed at once instead of
    		// waiting for the lock.
    		if(BluetoothManager.readBlockFlag == true){
    			BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--readBlockFlag="+BluetoothManager.readBlockFlag);
    			if(socket != null){
    				socket.close();// close bluetooth channel
    				socket = null;
    			}
    			
				return;
    		}else{
    	    	try {
    	    		// Waits at most one second for run to release stateLock between passes; the
    	    		// socket is closed even if the lock was not obtained.
    	    		tryLock = manager.stateLock.tryLock(1, TimeUnit.SECONDS);
    	    		
    			} catch (InterruptedException e) {
    				e.printStackTrace();
    			}
    			BluetoothLog.w("BluetoothCommManager", "ExchangeThread--cancel()--get socketObjectLock");
    			
    			if(socket != null){
    				socket.close();// close bluetooth channel
    				socket = null;
    			}
    			// Unlocks only when this call acquired the lock.
    			if(tryLock == false){
    				return;
    			}
    			
				manager.stateLock.unlock();
    			return;
    		}
    		
			
		} catch (IOException e) {
			BluetoothLog.e("BluetoothCommManager", "close() of connect socket failed", e);
		}
    	
    }


}
