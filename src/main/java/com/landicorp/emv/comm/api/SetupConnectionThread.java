/*
 * Opens an RFCOMM connection to one Bluetooth device on a background thread and reports the
 * outcome through fields on the shared BluetoothManager. The constructor settles the connection
 * parameters (saved file, base table or debug overrides) and builds the first socket. run then
 * connects after a delay chosen from those parameters, may retry the same method once, and falls
 * back through the other socket-creation methods. Each success saves the working parameters with
 * saveCommParam, starts a BluetoothExchangeThread on the socket and may send a parameter frame.
 * Every exit that sets setupSucceeded also opens manager.connectCondition, and cancel3 closes the
 * current socket, optionally under manager.stateLock.
 */
package com.landicorp.emv.comm.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.landicorp.liu.comm.api.BluetoothCommParam;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.ClsUtils;
import com.landicorp.liu.comm.api.CommData;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Works almost entirely through manager's fields and BluetoothManager statics. run re-reads flags
 * such as userBreak, connectFailed, bondCancelled and connectWaiting between attempts, so changes
 * made elsewhere while it sleeps take effect at the next check.
 */
final class SetupConnectionThread extends Thread
{
    /**
     * Shared manager whose fields carry both the inputs of this thread (rfCommMethod, sleepTime,
     * needPair, the stop flags) and its outputs (setupSucceeded, readState, connectCondition).
     */
    private BluetoothManager manager;
    private final BluetoothDevice device;
    /**
     * Socket for the current attempt. run replaces it with each new method's socket, and cancel3
     * closes it and sets it to null.
     */
    private BluetoothSocket socket;
    /**
     * Markers, 0 or 1, that record which socket-creation method has been tried. The constructor
     * sets one before creating the socket, so a method whose creation threw still counts as tried
     * and the fallback stage in run skips it. On success they also decide defaultRfParam, checked
     * in the order 1, 2, 3.
     */
    private int usedRfCommMethod1;
    private int usedRfCommMethod2;
    private int usedRfCommMethod3;

    /**
     * Builds no connection itself. It resolves rfCommMethod, sleepTime and needPair onto manager,
     * copies them into the BluetoothManager static defaults and creates the first socket. A
     * creation failure is only logged and leaves socket null, which run treats as a failed first
     * attempt.
     */
    public SetupConnectionThread(BluetoothManager mgr, BluetoothDevice device)
    {
        manager = mgr;
        this.device = device;
        usedRfCommMethod1 = 0;
        usedRfCommMethod2 = 0;
        usedRfCommMethod3 = 0;

        // Parameters saved by a previous successful connect take priority over the base table in
        // manager.commParam. rfCommMethod holds the RFCOMM method, sleepTime the delay
        // in ms, and needPair the pairing flag.
        BluetoothCommParam bluetoothcommparam = manager.loadCommParam(manager.context2);
        // A null result from loadCommParam means no saved parameters could be read, so the base
        // table values are used instead.
        if(bluetoothcommparam==null)
        {
            BluetoothLog.w("BluetoothCommManager", "load par from FileSystem failed, load it from base table");
            manager.rfCommMethod = manager.commParam.XCP_getRfCommMethod();
            manager.sleepTime = manager.commParam.XCP_getSleepTime();
            manager.needPair = manager.commParam.XCP_getNeedPair();
            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("phone model=")).append(android.os.Build.MODEL).append(",RfCommMethod=").append(manager.rfCommMethod).append(",sleepTime=").append(manager.sleepTime).append(",needPair=").append(manager.needPair).toString());
        } else
        {
            BluetoothLog.w("BluetoothCommManager", "load par from FileSystem successful");
            manager.rfCommMethod = bluetoothcommparam.XCP_getRfCommMethod();
            manager.sleepTime = bluetoothcommparam.XCP_getSleepTime();
            manager.needPair = bluetoothcommparam.XCP_getNeedPair();
            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("phone model=")).append(android.os.Build.MODEL).append(",RfCommMethod=").append(manager.rfCommMethod).append(",sleepTime=").append(manager.sleepTime).append(",needPair=").append(manager.needPair).toString());
        }
        // In debug mode the static default*Param values replace whatever was just loaded,
        // whichever source it came from.
        if(BluetoothManager.debugMode)
        {
            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("isTestMode-user parameter:needPair=")).append(BluetoothManager.defaultPairParam).append(",rfCommMethod=").append(BluetoothManager.defaultRfParam).append(",sleepTime=").append(BluetoothManager.defaultSleepParam).toString());
            manager.needPair = BluetoothManager.defaultPairParam;
            manager.rfCommMethod = BluetoothManager.defaultRfParam;
            manager.sleepTime = BluetoothManager.defaultSleepParam;
        } else
        {
            BluetoothLog.w("BluetoothCommManager", "is not in TestMode");
        }
        // Debug mode is cleared, then the statics are overwritten with the values now in effect.
        // run changes defaultRfParam again after a successful connect.
        BluetoothManager.clearDebugMode(false);
        BluetoothManager.defaultPairParam = manager.needPair;
        BluetoothManager.defaultSleepParam = manager.sleepTime;
        BluetoothManager.defaultRfParam = manager.rfCommMethod;
        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("Build.VERSION.SDK_INT=")).append(android.os.Build.VERSION.SDK_INT).toString());
        // Below SDK level 10, method 3 is forced, overriding both the loaded value and the debug
        // value. On such versions the method-1 attempt of run's fallback stage is also skipped.
        if(android.os.Build.VERSION.SDK_INT < 10)
        {
            BluetoothLog.w("BluetoothCommManager", "Build.VERSION.SDK_INT<10,use RfCommMethod 3");
            manager.rfCommMethod = 3;
        }
        BluetoothSocket bluetoothsocket = null;
        try {
            // Exactly one method is chosen here. Its marker is set before the socket call, so the
            // marker records the attempt even if creation throws. Methods 1 and 2 go through
            // ClsUtils, and method 3 calls BluetoothDevice.createRfcommSocketToServiceRecord with
            // the SPP UUID directly.
            if(manager.rfCommMethod == 1)
            {
                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod=1,phone model=")).append(android.os.Build.MODEL).toString());
                usedRfCommMethod1 = 1;
                bluetoothsocket = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, BluetoothManager.SPP_UUID);
            } else
            if(manager.rfCommMethod == 2)
            {
                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod=2,phone model=")).append(android.os.Build.MODEL).toString());
                usedRfCommMethod2 = 1;
                bluetoothsocket = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
            } else
            if(manager.rfCommMethod == 3)
            {
                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod=3,phone model=")).append(android.os.Build.MODEL).toString());
                usedRfCommMethod3 = 1;
                bluetoothsocket = device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
            } else
            {
                // Any other value falls back to method 3 and rewrites manager.rfCommMethod, so the
                // value later saved with saveCommParam is 3 rather than the unrecognised one.
                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod is default,phone model=")).append(android.os.Build.MODEL).toString());
                usedRfCommMethod3 = 1;
                manager.rfCommMethod = 3;
                bluetoothsocket = device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
            }
        }
        catch (IOException e) {
            // Every creation failure is caught and logged only. bluetoothsocket stays null and the
            // constructor still completes.
            BluetoothLog.e("BluetoothCommManager", "create() failed", e);
        }
        catch (IllegalArgumentException  e){
            BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
            e.printStackTrace();
        }
        catch (NoSuchMethodException e) {
            BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
            e.printStackTrace();
        }
        catch (InvocationTargetException e) {
            BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
            e.printStackTrace();
        }
        // Assigned once here. A null socket makes run skip the first connect and go straight to
        // the fallback stage.
        socket = bluetoothsocket;
    }

    /**
     * Steps run in a fixed order: an early stop check, the first connect (with a same-method retry
     * when sleepTime is 1000), then up to three fallback attempts for the untried methods 1, 3 and
     * 2. Each fallback is preceded by a connectFailed check, a 1 s pause and a stop check. Each
     * stage tests connectSucceeded, so the first success skips every later attempt.
     */
    public final void run()
    {
        BluetoothLog.w("BluetoothCommManager", "BEGIN ConnectThread ");
        boolean connectSucceeded = false;
        // A stop requested before the thread began is honoured before any socket I/O. The result
        // is published as failed and connectCondition is opened, but the connected device is
        // cleared only when manager.setupThread is set.
        if(manager.userBreak)
        {
            BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--1");
            if(manager.setupThread!=null) {
                manager.setConnectedDevice2(null);
            }
            manager.setupSucceeded = false;
            manager.connectCondition.open();
            return;
        }
        // A null socket means creation failed in the constructor. The first-attempt branches are
        // skipped, connectSucceeded stays false and the fallback stage takes over.
        if(socket==null) {
            BluetoothLog.w("BluetoothCommManager", "mmSocket=null--0--");
        }
        else
            if(manager.sleepTime==1000)
            {
	            // Only a sleepTime of exactly 1000 selects this short-delay path with its own
	            // retry. Every other value, including 3000 and any unexpected number, goes to the
	            // else branch further down.
	            try
	            {
	        		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()--0--sleep 1s--par file indicate sleep 1s")).toString());
	        		
	        		// connectWaiting skips the pre-connect delay entirely.
	        		if(BluetoothManager.connectWaiting){
	        			BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no delay--1")).toString());
	        		}
	        		else
	        		{
	        			// Delay rule: needPair 1 with bondedLastTime true waits 1 s, needPair 1
	        			// without it waits 3 s, and any other needPair waits 1 s. For example,
	        			// needPair=1 with bondedLastTime=false gives 3000 ms before connect.
	        			if(manager.needPair==1)
	        			{
	        				if(manager.bondedLastTime)
	        				{
	        					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("par file indicate need pair,bonded Last Time,so sleep 1s")).toString());
	        					Thread.sleep(1000);
	        				}
	        				else
	        				{
	        					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("par file indicate need pair,not bonded Last Time,so sleep 3s")).toString());
	        					Thread.sleep(3000);
	        				}
	        			}
	        			else
	        			{
	        				BluetoothLog.w("BluetoothCommManager", (new StringBuilder("par file indicate need not pair,so sleep 1s")).toString());
	        				Thread.sleep(1000);
	        			}
	        		}

	                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()")).toString());
	                // BluetoothSocket.connect blocks until the link is up or throws IOException,
	                // so the lines after it run only on success.
	                socket.connect();
	                connectSucceeded = true;
	                
	                // The static default follows the tried-method markers in priority 1, 2, 3.
	                // Here only the constructor's chosen method is marked, so it matches that
	                // method.
	                if(usedRfCommMethod1==1)
	                	BluetoothManager.defaultRfParam = 1;
	                else if(usedRfCommMethod2==1)
	                	BluetoothManager.defaultRfParam = 2;
	                else if(usedRfCommMethod3==1)
	                	BluetoothManager.defaultRfParam = 3;
	                
	                // Success on this path records the 1 s delay. A pairState of 0 also clears
	                // needPair, so the next run on this path uses the plain 1 s delay.
	                manager.sleepTime = 1000;
	                if(manager.pairState==0)
	                	manager.needPair = manager.pairState;
	                
	                // The saved values become what the constructor's loadCommParam returns next
	                // time. A save failure is only logged and does not undo the connection.
	                BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
	                if(!manager.saveCommParam(manager.context2, par))
	                {
	                	BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
	                }
	                
	            } catch (IOException connectException) {
	        	    // A failed connect calls cancel3 on manager.setupThread when that field is
	        	    // set, then falls through to the retry below, except in the case checked next.
	        	    BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--1--IOException--message=")).append(connectException.getMessage()).toString());
	        	    if(manager.setupThread!=null)
	        	    	manager.setupThread.cancel3();
	                connectSucceeded = false;
	                // An IOException whose message contains "Host is down" ends the whole setup at
	                // once as a failure, skipping the retry and every fallback method.
	                if(connectException.getMessage().contains("Host is down"))
	                {
	                    manager.setConnectedDevice2(null);
	                    manager.setupSucceeded = false;
	                    manager.connectCondition.open();
	                    return;
	                }
	        	} catch (InterruptedException e) {
	        		// An interruption during the delay, or a NullPointerException, is treated like
	        		// an ordinary failed attempt, so the retry and fallbacks still run.
	        		e.printStackTrace();
	        		BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
	        		if(manager.setupThread!=null)
	        			manager.setupThread.cancel3();
	        		connectSucceeded = false;
	        	}
	        	catch (NullPointerException e) {
	        		e.printStackTrace();
	        		BluetoothLog.e("BluetoothCommManager", "connect failed--1--NullPointerException");
	        		if(manager.setupThread!=null)
	        			manager.setupThread.cancel3();
	        		connectSucceeded = false;
	        	}
	            // When manager.connectFailed is set, the thread returns without setting
	            // setupSucceeded or opening connectCondition. It only increments
	            // BluetoothManager.connectCount.
	            if(manager.connectFailed)
	            {
	            	BluetoothLog.e("BluetoothCommManager", (new StringBuilder("openFailedReturned,setup thread now return--1")).toString());
	            	BluetoothManager.connectCount++;
	                return;

	            }
	            // Second chance on the same method, with a fresh socket and a fixed 3 s delay.
	            // Success here saves sleepTime 3000 instead of 1000.
	            if(!connectSucceeded)
	             {
	            	// With connectWaiting set, the retry is skipped altogether, not just its
	            	// delay, and control goes to the connectFailed check and the fallback stage.
	            	if(BluetoothManager.connectWaiting){
	            		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no try delay 3s--1")).toString());
	            	}
	            	else
	            	{
	                	// A 1 s pause comes first. The stop flags are then re-read, so a change
	                	// made during the failed attempt cancels the setup before a new socket is
	                	// built.
	                	try {
		            		Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

	            		// Any one of userBreak, calibrating or scanning ends the setup as failed;
	            		// pairing is only logged.
	            		if(manager.userBreak || manager.calibrating||manager.scanning)
	            		{
	            			BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--2");
	            			BluetoothLog.e("BluetoothCommManager", (new StringBuilder("isBreakOpenProcess=")).append(manager.userBreak).append(",isCalibrating=").append(manager.calibrating).append(",isOpenWithPara=").append(manager.scanning).append(",pairing=").append(manager.pairing).toString());
            				if(manager.setupThread!=null)
            				{
                                manager.setConnectedDevice2(null);
            				}
                            manager.setupSucceeded = false;
            	            manager.connectCondition.open();
            	            
	  	                	return;
	            		}

	                    try
	                    {
	                    	BluetoothSocket mmSocketTemp = null;
			                 // The socket is rebuilt with the same method as the first attempt.
			                 // The default branch here picks method 1, not 3 as in the
			                 // constructor.
			                 if(manager.rfCommMethod==1)
		    	             	 {
	    		            	 BluetoothLog.w("BluetoothCommManager", (new StringBuilder("sleep 1s failed,try sleep 3s--RfCommMethod=1")).toString());
	    		            	 usedRfCommMethod1 = 1;
	    		            	 mmSocketTemp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, BluetoothManager.SPP_UUID);
		    	             	 }
		    	             	 else if(manager.rfCommMethod==2)
		    	             	 {
	    		            	 BluetoothLog.w("BluetoothCommManager", (new StringBuilder("sleep 1s failed,try sleep 3s--RfCommMethod=2")).toString());
	    		            	 usedRfCommMethod2 = 1;
	    		            	 mmSocketTemp  = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
		    	             	 }
		    	             	 else if(manager.rfCommMethod==3)
		    	             	 {
	    		            	 BluetoothLog.w("BluetoothCommManager", (new StringBuilder("sleep 1s failed,try sleep 3s--RfCommMethod=3")).toString());
	    		            	 usedRfCommMethod3 = 1;
	    		            	 mmSocketTemp = device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
		    	             	 }
			                 else
		    	             	 {
	    		            	 BluetoothLog.w("BluetoothCommManager", (new StringBuilder("sleep 1s failed,try sleep 3s--RfCommMethod is default")).toString());
	    		            	 usedRfCommMethod1 = 1;
	    		            	 mmSocketTemp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, BluetoothManager.SPP_UUID);
		    	             	 }
			                 socket = mmSocketTemp;	 
			                 // A null result from creation skips this retry's connect and leaves
			                 // connectSucceeded false.
			                 if(socket==null){
	    		            	    BluetoothLog.e("BluetoothCommManager", "mmSocket == null--1--");
			                 }
			                 else
			                 {
			                     // This delay ignores connectWaiting, because that flag already
			                     // gates entry to the retry.
			                     Thread.sleep(3000);
			                     BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()--0--sleep 1s failed,try sleep 3s-- ")).toString());
	    		            	
	                            socket.connect();
	                            connectSucceeded = true;
	                            
				                if(usedRfCommMethod1==1)
				                	BluetoothManager.defaultRfParam = 1;
				                else if(usedRfCommMethod2==1)
				                	BluetoothManager.defaultRfParam = 2;
				                else if(usedRfCommMethod3==1)
				                	BluetoothManager.defaultRfParam = 3;
				                
	    		            	// Success after the longer delay saves sleepTime 3000. Unless
	    		            	// debug mode overrides it, the next construction then takes the
	    		            	// else path below with its single 3 s delay.
	    		            	manager.sleepTime = 3000;
	    		            	if(manager.pairState==0)
	    		            		manager.needPair = manager.pairState;

	    		            	BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
	    		                if(!manager.saveCommParam(manager.context2, par))
	    		                {
	    		                	BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
	    		                }
			                 }
	                        
	                    }
	                    catch (IOException connectException) 
	                    {
	            	        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--1--IOException--message=")).append(connectException.getMessage()).toString());
	            	        if(manager.setupThread!=null)
	            	        	manager.setupThread.cancel3();
	                        connectSucceeded = false;
	                        if(connectException.getMessage().contains("Host is down"))
	                        {
	                            manager.setConnectedDevice2(null);
	                            manager.setupSucceeded = false;
	                            manager.connectCondition.open();
	                            return;
	                        }
	                    }
	                    catch (InterruptedException e) {
	                		e.printStackTrace();
	                		BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
	                		if(manager.setupThread!=null)
	                			manager.setupThread.cancel3();
	                		connectSucceeded = false;
	                	}
	                    catch (IllegalArgumentException   e) {
	                    	// Reflection failures from ClsUtils during the rebuild are only
	                    	// printed, without the log calls or cancel3 used for connect failures.
	                    	e.printStackTrace();
	                    	connectSucceeded = false;
	                    }
	                    catch (NoSuchMethodException  e) {
	                    	e.printStackTrace();
	                    	connectSucceeded = false;
	                    }
	                    catch (IllegalAccessException  e) {
	                    	e.printStackTrace();
	                    	connectSucceeded = false;
	                    }
	                    catch (InvocationTargetException  e) {
	                    	e.printStackTrace();
	                    	connectSucceeded = false;
	                    }
	                    catch (NullPointerException e) {
	                		e.printStackTrace();
	                		BluetoothLog.e("BluetoothCommManager", "connect failed--2--NullPointerException");
	                		if(manager.setupThread!=null)
	                			manager.setupThread.cancel3();
	                		connectSucceeded = false;
	                	}
	            	}
	             }   
	            
          }
        else
        {
                // Path for any sleepTime other than 1000: one 3 s delay (skipped when
                // connectWaiting is set) and one connect, with no same-method retry.
                try
                {

                	if(BluetoothManager.connectWaiting){
                		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no delay--2")).toString());
                	}
                	else
                	{
                		 Thread.sleep(3000);
                	}
					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()--0--sleep 3s--par file indicate sleep 3s")).toString());
	                socket.connect();
	                connectSucceeded = true;
	                
	                if(usedRfCommMethod1==1)
	                	BluetoothManager.defaultRfParam = 1;
	                else if(usedRfCommMethod2==1)
	                	BluetoothManager.defaultRfParam = 2;
	                else if(usedRfCommMethod3==1)
	                	BluetoothManager.defaultRfParam = 3;
	                
	                // Saves 3000 whatever sleepTime held before. For example, an unexpected 2000
	                // is saved as 3000.
	                manager.sleepTime = 3000;
	                if(manager.pairState==0)
	                	manager.needPair = manager.pairState;
	                
	                BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
	                if(!manager.saveCommParam(manager.context2, par))
	                {
	                	BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
	                }
					 
				} catch (IOException connectException) {
		    	        // Same failure handling as on the first path: cancel3 through
		    	        // manager.setupThread, an immediate abort on "Host is down", and otherwise
		    	        // on to the fallback stage.
		    	        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--1--IOException--message=")).append(connectException.getMessage()).toString());
		    	        if(manager.setupThread!=null)
		    	        	manager.setupThread.cancel3();
		                connectSucceeded = false;
		                if(connectException.getMessage().contains("Host is down"))
		                {
		                    manager.setConnectedDevice2(null);
		                    manager.setupSucceeded = false;
		                    manager.connectCondition.open();
		                    return;
		                }
				} catch (InterruptedException e) {
					e.printStackTrace();
					BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
					if(manager.setupThread!=null)
						manager.setupThread.cancel3();
					connectSucceeded = false;
				}
                catch (NullPointerException e) {
            		e.printStackTrace();
            		BluetoothLog.e("BluetoothCommManager", "connect failed--3--NullPointerException");
            		if(manager.setupThread!=null)
            			manager.setupThread.cancel3();
            		connectSucceeded = false;
            	}
        }

        // Checked after the first attempt and again after each fallback method, so a failure
        // reported elsewhere stops the thread between attempts.
        if (manager.connectFailed) 
        {
        	BluetoothLog.e("BluetoothCommManager", (new StringBuilder("openFailedReturned,setup thread now return--2")).toString());
        	BluetoothManager.connectCount++;
            return;

        }
        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("phone model=")).append(android.os.Build.MODEL).toString());

        // Fall back to the RFCOMM socket methods not tried yet: 1, then 3, then 2
        if (!connectSucceeded && !manager.bondCancelled && android.os.Build.VERSION.SDK_INT >= 10) 
        {
        	// The 1 s pause and the stop check run whenever connectSucceeded is false, even if
        	// method 1 was already tried and no new attempt follows.
        	try {
        		Thread.sleep(1000);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}
        	// Besides the three stop flags, one hard-coded Build.MODEL value combined with
        	// connectWaiting also abandons the fallback as a failure.
        	if(manager.userBreak  || manager.calibrating || manager.scanning||(android.os.Build.MODEL.equals("MX4") && BluetoothManager.connectWaiting))
        	{
        		BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--4");
        		BluetoothLog.e("BluetoothCommManager", (new StringBuilder("isBreakOpenProcess=")).append(manager.userBreak).append(",isCalibrating=").append(manager.calibrating).append(",isOpenWithPara=").append(manager.scanning).append(",pairing=").append(manager.pairing).toString());
        		if(manager.setupThread!=null)
        		{
        			manager.setConnectedDevice2(null);
        		} 
        		manager.setupSucceeded = false;
        		manager.connectCondition.open();
        		return;
        	}

        	// Method 1 is tried only if neither the constructor nor the retry used it.
        	if (usedRfCommMethod1 == 0) 
        	{
        		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("try connect--RfCommMethod=1--sleep 3s ")).toString());
        		try {
        			BluetoothSocket mmSocketTemp = null;
        			mmSocketTemp = ClsUtils.createInsecureRfcommSocketToServiceRecord(device.getClass(), device, BluetoothManager.SPP_UUID);
        			// Here the marker is set after creation succeeds, unlike in the constructor,
        			// so a creation exception leaves method 1 unmarked.
        			usedRfCommMethod1 = 1;
        			socket = mmSocketTemp;
        			try {
        				if(socket==null){
        					BluetoothLog.e("BluetoothCommManager", "mmSocket == null--2--");
        				}
        				else
        				{
        					if(BluetoothManager.connectWaiting){
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no delay--3")).toString());
        					}
        					else
        					{
        						Thread.sleep(3000);
        					}
        					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()---1 ")).toString());
        					socket.connect();
        					connectSucceeded = true;

        					if(usedRfCommMethod1==1)
        						BluetoothManager.defaultRfParam = 1;

        					// A fallback success stores the method actually used in
        					// manager.rfCommMethod, so the saved parameters and the parameter
        					// frame both name it.
        					manager.rfCommMethod = 1;
        					// The saved delay comes from the base table, not from the 3 s actually
        					// waited. A table value of 3000 is kept and any other value is saved
        					// as 1000, so a table value of 1000 stores 1000 even though this
        					// attempt waited 3 s.
        					if(manager.commParam.XCP_getSleepTime()==3000)
        					{
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---1 ")).toString());
        						manager.sleepTime = 3000;
        					}
        					else
        						manager.sleepTime = 1000;
        					if(manager.pairState==0)
        						manager.needPair = manager.pairState;

        					BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
        					if(!manager.saveCommParam(manager.context2, par))
        					{
        						BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
        					}
        				}
        			} catch (IOException connectException) {
        				BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--2--IOException--message=")).append(connectException.getMessage()).toString());
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        				// As on the first attempt, "Host is down" ends setup immediately. Any
        				// other failure moves on to the method-3 stage.
        				if(connectException.getMessage().contains("Host is down"))
        				{
        					manager.setConnectedDevice2(null);
        					manager.setupSucceeded = false;
        					manager.connectCondition.open();
        					return;
        				}
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--2--InterruptedException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			} catch (NullPointerException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--4--NullPointerException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			}
        		}
        		catch (IllegalArgumentException   e) {
        			// A reflection error from ClsUtils means the method-1 socket could not be
        			// created. connectSucceeded stays false and the method-3 stage comes next.
        			BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (NoSuchMethodException  e) {
        			BluetoothLog.e("BluetoothCommManager", "NoSuchMethodException-", e);
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (IllegalAccessException  e) {
        			BluetoothLog.e("BluetoothCommManager", "IllegalAccessException-", e);
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (InvocationTargetException  e) {
        			BluetoothLog.e("BluetoothCommManager", "InvocationTargetException-", e);
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        	}
        }

        // connectFailed is re-checked before the method-3 stage.
        if(manager.connectFailed){
        	BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--3");
        	BluetoothManager.connectCount++;
        	return;
        }

        // Unlike the method-1 stage, this stage and the method-2 stage have no SDK-level
        // condition, so they still run below SDK 10 when earlier attempts failed.
        if(!connectSucceeded && !manager.bondCancelled)
        {
        	try {
        		Thread.sleep(1000);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}

        	if(manager.userBreak  || manager.calibrating || manager.scanning||(android.os.Build.MODEL.equals("MX4") && BluetoothManager.connectWaiting))
        	{
        		BluetoothLog.e("BluetoothCommManager", (new StringBuilder("isBreakOpenProcess=")).append(manager.userBreak).append(",isCalibrating=").append(manager.calibrating).append(",isOpenWithPara=").append(manager.scanning).append(",pairing=").append(manager.pairing).toString());
        		BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--5");
        		if(manager.setupThread!=null)
        		{
        			manager.setConnectedDevice2(null);
        		} 
        		manager.setupSucceeded = false;
        		manager.connectCondition.open();
        		return;
        	}

        	// Below SDK 10, or after the constructor's default case, method 3 is already marked
        	// and this attempt is skipped, leaving only method 2.
        	if (usedRfCommMethod3 == 0) 
        	{
        		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("try connect--RfCommMethod=3--sleep 3s ")).toString());
        		try {
        			BluetoothSocket mmSocketTemp3 = null;
        			BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod=3 ")).toString());
        			// This platform call declares no reflection exceptions. The outer catch list
        			// therefore holds only IOException and IllegalArgumentException.
        			mmSocketTemp3 = device.createRfcommSocketToServiceRecord(BluetoothManager.SPP_UUID);
        			usedRfCommMethod3 = 1;
        			socket = mmSocketTemp3;
        			try {
        				if(socket==null){
        					BluetoothLog.e("BluetoothCommManager", "mmSocket == null--3--");
        				}
        				else
        				{
        					if(BluetoothManager.connectWaiting){
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no delay--4")).toString());
        					}
        					else
        					{
        						Thread.sleep(3000);
        					}
        					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()---3 ")).toString());
        					socket.connect();
        					connectSucceeded = true;

        					if(usedRfCommMethod3==1)
        						BluetoothManager.defaultRfParam = 3;

        					manager.rfCommMethod = 3;
        					// Same rule as in the method-1 fallback: 3000 is saved only when the
        					// base table says 3000, and otherwise 1000 is saved.
        					if(manager.commParam.XCP_getSleepTime()==3000)
        					{
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ")).toString());
        						manager.sleepTime = 3000;
        					}
        					else
        						manager.sleepTime = 1000;
        					if(manager.pairState==0)
        						manager.needPair = manager.pairState;

        					BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
        					if(!manager.saveCommParam(manager.context2, par))
        					{
        						BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
        					}
        				}
        			} catch (IOException connectException) {
        				BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--4--IOException--message=")).append(connectException.getMessage()).toString());
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        				if(connectException.getMessage().contains("Host is down"))
        				{
        					manager.setConnectedDevice2(null);
        					manager.setupSucceeded = false;
        					manager.connectCondition.open();
        					return;
        				}
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--1--InterruptedException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			} catch (NullPointerException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--6--NullPointerException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			}
        		} catch (IOException e1) {
        			// An IOException from createRfcommSocketToServiceRecord itself lands here and
        			// is only printed.
        			e1.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (IllegalArgumentException   e) {
        			BluetoothLog.e("BluetoothCommManager", "IllegalArgumentException-", e);
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        	}
        }

        // Last connectFailed check before the method-2 stage.
        if(manager.connectFailed){
        	BluetoothLog.e("BluetoothCommManager", "openFailedReturned,setup thread now return--4");
        	BluetoothManager.connectCount++;
        	return;
        }

        if(!connectSucceeded && !manager.bondCancelled)
        {
        	try {
        		Thread.sleep(1000);
        	} catch (InterruptedException e) {
        		e.printStackTrace();
        	}

        	if(manager.userBreak || manager.calibrating||manager.scanning||(android.os.Build.MODEL.equals("MX4") && BluetoothManager.connectWaiting))
        	{
        		BluetoothLog.e("BluetoothCommManager", "user BreakOpenProcess--6");
        		BluetoothLog.e("BluetoothCommManager", (new StringBuilder("isBreakOpenProcess=")).append(manager.userBreak).append(",isCalibrating=").append(manager.calibrating).append(",isOpenWithPara=").append(manager.scanning).append(",pairing=").append(manager.pairing).toString());
        		if(manager.setupThread!=null)
        		{
        			manager.setConnectedDevice2(null);
        		} 
        		manager.setupSucceeded = false;
        		manager.connectCondition.open();
        		return;
        	}

        	// Method 2 is the last resort. If it was already used, or it fails, the failure block
        	// below publishes the result.
        	if (usedRfCommMethod2 == 0) {
        		BluetoothLog.w("BluetoothCommManager", (new StringBuilder("try connect--RfCommMethod=2--sleep 3s ")).toString());
        		try
        		{
        			BluetoothSocket mmSocketTemp2 = null;
        			BluetoothLog.w("BluetoothCommManager", (new StringBuilder("RfCommMethod=2 ")).toString());
        			// Passes the same fixed value 6 that the constructor and the retry pass to
        			// ClsUtils.createInsecureRfcommSocket.
        			mmSocketTemp2 = ClsUtils.createInsecureRfcommSocket(device.getClass(), device, 6);
        			usedRfCommMethod2 = 1;
        			socket = mmSocketTemp2;
        			try {
        				if(socket==null){
        					BluetoothLog.e("BluetoothCommManager", "mmSocket == null--4--");
        				}
        				else
        				{
        					if(BluetoothManager.connectWaiting){
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("user set no delay,so no delay--5")).toString());
        					}
        					else
        					{
        						Thread.sleep(3000);
        					}
        					BluetoothLog.w("BluetoothCommManager", (new StringBuilder("BEGIN mmSocket.connect()---2 ")).toString());
        					socket.connect();
        					connectSucceeded = true;

        					if(usedRfCommMethod2==1)
        						BluetoothManager.defaultRfParam = 2;

        					manager.rfCommMethod = 2;
        					// The saved delay follows the same base-table rule as the other
        					// fallbacks.
        					if(manager.commParam.XCP_getSleepTime()==3000)
        					{
        						BluetoothLog.w("BluetoothCommManager", (new StringBuilder("para file indicate sleep 3s,so save sleep 3s to btCommpara.xml---2 ")).toString());
        						manager.sleepTime = 3000;
        					}
        					else
        						manager.sleepTime = 1000;
        					if(manager.pairState==0)
        						manager.needPair = manager.pairState;

        					BluetoothCommParam par = new BluetoothCommParam(manager.rfCommMethod, manager.sleepTime, manager.needPair);
        					if(!manager.saveCommParam(manager.context2, par))
        					{
        						BluetoothLog.e("BluetoothCommManager",("saveBluetoothCommParameterToFileSystem() failed") );	
        					}
        				}
        			} catch (IOException connectException) {
        				BluetoothLog.e("BluetoothCommManager", (new StringBuilder("connect failed--3--IOException--message=")).append(connectException.getMessage()).toString());
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        				if(connectException.getMessage().contains("Host is down"))
        				{
        					manager.setConnectedDevice2(null);
        					manager.setupSucceeded = false;
        					manager.connectCondition.open();
        					return;
        				}
        			} catch (InterruptedException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--3--InterruptedException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			} catch (NullPointerException e) {
        				e.printStackTrace();
        				BluetoothLog.e("BluetoothCommManager", "connect failed--7--NullPointerException");
        				if(manager.setupThread!=null)
        					manager.setupThread.cancel3();
        				connectSucceeded = false;
        			}
        		}
        		catch (IllegalArgumentException   e) {
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (NoSuchMethodException  e) {
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (IllegalAccessException  e) {
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        		catch (InvocationTargetException  e) {
        			e.printStackTrace();
        			connectSucceeded = false;
        		}
        	}
        }

        // Reached when every allowed attempt failed, or when bondCancelled blocked the fallbacks.
        // The connected device is cleared unconditionally here, unlike the stop paths that first
        // check manager.setupThread.
        if(!connectSucceeded)
        {
            BluetoothLog.e("BluetoothCommManager", "connect failed");
            manager.setConnectedDevice2(null);
            manager.setupSucceeded = false;
            manager.connectCondition.open();
            return;
        } else
        {
        	BluetoothLog.w("BluetoothCommManager", "connect ok");
        	// An exchange thread left from an earlier connection is cancelled with cancel2 and
        	// dropped before a new one is bound to this socket.
        	if(manager.readState!=null)
        	{
        		manager.readState.cancel2();
        		manager.readState = null;
        	}
        	manager.readState = new BluetoothExchangeThread(manager, socket);
            manager.readState.start();
            try
            {
                // A 100 ms pause after starting the exchange thread, before the parameter frame is
                // sent through manager.sendFrame.
                Thread.sleep(100L);
            }
            catch(InterruptedException e) {
            	e.printStackTrace();
            }
        	// With bondCancelled set, the connection still counts as successful but no parameter
        	// frame is sent.
        	if(!manager.bondCancelled) {
	            BluetoothLog.w("BluetoothCommManager", "send PARAMATER");
	            // Parameter frame: RFCOMM method, sleep time (high byte, low byte), phone model
	            List data = new ArrayList();
	            byte rfCommMethod = (byte)manager.rfCommMethod;
	            // sleepTime is split big-endian over its low 16 bits. 1000 (0x03E8) gives hi 3 and
	            // low 232, and 3000 (0x0BB8) gives hi 11 and low 184. Higher bits are dropped by
	            // the byte casts.
	            byte sleepTimeHi = (byte) (manager.sleepTime >>> 8); 
	            byte sleepTimeLow = (byte) manager.sleepTime; 

	            String phoneModel = android.os.Build.MODEL;
	            int i;

                // Each byte is masked with 0xff for the log, so values above 127, such as the low
                // byte 232 for 1000 ms, print unsigned rather than negative.
                BluetoothLog.w("BluetoothCommManager", (new StringBuilder("phoneModel =")).append(phoneModel).append(",rfCommMethod = ").append(rfCommMethod).append(",sleepTemeHi=").append(sleepTimeHi&0xff).append(",sleepTemeLow=").append(sleepTimeLow&0xff).toString());
	            data.add(Byte.valueOf(rfCommMethod));
	            data.add(Byte.valueOf(sleepTimeHi));
	            data.add(Byte.valueOf(sleepTimeLow));
	            // The model string is encoded with the platform default charset, and getBytes runs
	            // again on every iteration. Its bytes follow the three header bytes, so a
	            // 5-character ASCII model gives an 8-byte payload.
	            for(i = 0; i < phoneModel.getBytes().length; i++)
		                data.add(Byte.valueOf(phoneModel.getBytes()[i]));
		
	            // The payload is wrapped with the fixed frame code 80 and passed to
	            // manager.sendFrame, which is called from this thread.
	            CommData sendFrame = new CommData((byte)80, data);
	
	            manager.sendFrame(sendFrame);
        	}
            // setupSucceeded is written before connectCondition is opened, the same order as on
            // every failure exit, so the result is in place before the condition opens.
            manager.setupSucceeded = true;
            manager.connectCondition.open();
            return;
        }		
	}


	/**
	 * run's failure handlers call this through manager.setupThread. While
	 * BluetoothManager.bondReceiverRegistered is set, it closes the socket without locking.
	 * Otherwise it waits up to 1 s for manager.stateLock, closes the socket whether or not the
	 * lock was obtained, and releases the lock only if it was taken.
	 */
	public final void cancel3()
    {
        try
        {
        	BluetoothLog.w("BluetoothCommManager", (new StringBuilder("SetupConnectionThread--cancel()")).toString());
        	if(BluetoothManager.bondReceiverRegistered)
        	{
            	BluetoothLog.w("BluetoothCommManager", (new StringBuilder("SetupConnectionThread--cancel()--readBlockFlag=")).append(BluetoothManager.bondReceiverRegistered).toString());
            	if(socket!=null)
            	{
            		socket.close();
            		socket = null;
            	}
            	return;
        	}
        	boolean hasGetLock = false;
        	try 
			{
				// The timeout bounds the wait at 1 s. An interrupt while waiting leaves hasGetLock
				// false, and the socket is still closed below.
				hasGetLock = manager.stateLock.tryLock(1L, TimeUnit.SECONDS);
			} catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
        	BluetoothLog.w("BluetoothCommManager", (new StringBuilder("SetupConnectionThread--cancel()--get socketObjectLock")).toString());
            if(socket!=null)
            {
                socket.close();
                socket = null;
            }
            // Unlocking only when tryLock returned true keeps unlock from being called on a lock
            // this thread does not hold.
            if(!hasGetLock)
            	return;
            manager.stateLock.unlock();
        } catch (IOException e) {
        	
            // A close failure is only logged. In that case socket keeps its old reference, because
            // the null assignment comes after close.
            BluetoothLog.e("BluetoothCommManager", "unable to close socket,socket during connection failure", e);
        }
    }

}
