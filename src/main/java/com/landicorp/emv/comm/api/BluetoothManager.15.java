/*
 * Tears down a Bluetooth link to a device in several ways, and every way resets the same set of
 * fields. Every close method except closeResourceInner first takes connectLock and returns at once
 * when connected2 is false. Past that check, it cancels timers, quits the handler loopers, stops
 * the setup and read threads, unregisters the static connectStateReceiver and calls resetState.
 * resetState clears connected2, so a second close does nothing. closeDevice(true) first sends a
 * one-byte command frame and blocks on closeAckSignal until other code opens it.
 * closeResourceForReconnect sleeps a fixed 500 ms instead of waiting on aclDisconnectSignal and
 * leaves the download state, the mode fields and the scan timer as they are.
 */
package com.landicorp.emv.comm.api;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;

/**
 * Static fields are shared by every instance, so closing any one instance clears eventHandler,
 * connectedDevice2 and the receiver registration for all of them.
 */
public class BluetoothManager extends CommunicationManagerBase {
    
    private static String version = "1.5.24.0107";
    /**
     * Guards every close path except closeResourceInner. It must be non-null before any of them
     * runs, since each calls lock() first with no null check. closeDevice(true) releases it while
     * it waits for the close acknowledgement.
     */
    Lock connectLock = null;
    /**
     * Only ever set to null by the close paths shown here.
     */
    Lock stateLock = null;
    /**
     * Gate for the close methods: while it is false they log and return without any teardown. Only
     * resetState writes it here, so it is set to true elsewhere when a connection is made.
     */
    boolean connected2 = false;
    boolean connecting = false;
    /**
     * Static and shared. The close paths block on it for a bounded time and then call close() on
     * it, so a signal left open by one disconnect cannot let the next wait return at once.
     */
    static ConditionVariable aclDisconnectSignal = new ConditionVariable();
    /**
     * closeDevice(true) blocks on it with no timeout. It must therefore be non-null, and something
     * else must open it for that call to return.
     */
    ConditionVariable closeAckSignal = null;
    int retryCount3 = 0;
    /**
     * Delay before the WaitAckTimeoutTask scheduled by closeDevice(true) fires. resetState
     * restores it to 1000.
     */
    long ackTimeout = 1000;//unit:ms
    long timeout = 5000;
    CommunicationCallBack callback = null;
    HandlerThread connectBroadcastThread = null;
    /**
     * Static flag for the static connectStateReceiver. It is cleared only when unregisterReceiver
     * succeeds, so a failed unregister leaves it true and the next close tries again.
     */
    static boolean connectReceiverRegistered = false;
    SetupConnectionThread setupThread;
    ReadThread readState;
    EventThread ctrlThread = null;
    /**
     * Static. Each close quits its looper and sets it to null, which also ends it for any other
     * instance using it.
     */
    static Handler eventHandler = null;
    UnpackDataThread unpackThread = null;
    Handler downloadHandler = null;
    /**
     * Opened near the start of every close path, whatever its state, to wake any thread blocked on
     * it. It must be non-null by then.
     */
    ConditionVariable ackCondition = null;
    boolean connected = false;
    boolean pairRequested = false;
    boolean receiverReady = false;
    /**
     * Static. Every close path except closeResourceForReconnect sets it to true.
     */
    static boolean bluetoothStarted = false;
    Timer ackTimeoutTimer = null;
    Timer heartbeatTimer = null;
    /**
     * Full closes restore it to -1. closeResourceForReconnect leaves it unchanged.
     */
    int communicationMode = -1;
    boolean discovering = false;
    boolean bondCancelled = false;
    /**
     * Static. Cleared by every close path that gets past the connected2 check, and by
     * closeResourceInner.
     */
    static BluetoothDevice connectedDevice2 = null;
    private Timer scanTimeoutTimer = null;
    /**
     * closeDevice(true) sets it to 6 before it sends the shutdown frame, and resetState sets it
     * back to 0.
     */
    int connectResult;
    int bondState = -1;
    
    @Override
    public synchronized void closeResource() {
        connectLock.lock();
        
        // The early return must release connectLock itself, because the unlock at the end is never
        // reached.
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeResource--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closing Resource");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        // Wakes any thread waiting on ackCondition, so it is not left blocked after the handlers
        // and threads below are gone.
        ackCondition.open();
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        // Quitting the looper ends the handler thread. The null that follows lets later close
        // calls skip this block.
        if(eventHandler != null){
            eventHandler.removeMessages(0);
            eventHandler.getLooper().quit();
            eventHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        // Calls a() on the setup thread, then interrupts it through a local copy. An exception
        // from interrupt is only logged and does not stop the teardown.
        if(setupThread != null ){
            setupThread.a();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.a();
            readState = null;
        }
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // block returns as soon as the signal opens. Otherwise it times out after 3000 ms, or
        // after only 500 ms when broadcastReceived is already true.
        if(broadcastReceived == false) {
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        // Closes the signal again so the next close waits instead of passing straight through.
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        // Unregisters the static receiver through the static context2. IllegalArgumentException
        // and any other exception are only logged, and the flag then stays true.
        if(connectReceiverRegistered){
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--57--");
            }
        }
        
        // Clears connected2 through resetState, so any later close call returns at the gate.
        resetState();
        connected = false;
        
        // A close during a download empties sendBuffer and returns the download fields to their
        // idle values. It marks the state DOWNLOAD_END and opens downloadCondition, so a thread
        // waiting on it wakes and sees the end state.
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // Extra 1000 ms pause, only when no broadcast was recorded and the wait ended early.
        // Example: if the signal opens after 400 ms, the elapsed time is about 500 ms, under 2000,
        // so it sleeps. A full 3000 ms timeout gives more than 3100 ms, so the pause is skipped.
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        // Reset so that the close of the next connection starts with the 3000 ms bound.
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing Resource end");
    }
    
    /**
     * Same teardown as closeResource but without connectLock and without the connected2 check, so
     * it runs in full on every call. It also never resets broadcastReceived.
     */
    private void closeResourceInner() {
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        // ackCondition must already be non-null here, since nothing checks it first.
        ackCondition.open();
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        if(eventHandler != null){
            eventHandler.removeMessages(0);
            eventHandler.getLooper().quit();
            eventHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null) {
            setupThread.a();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.a();
            readState = null;
        }
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // Unlike the public close paths, the bound stays at 3000 ms even when broadcastReceived is
        // true.
        aclDisconnectSignal.block(3000);
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--58--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeResourceInner:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--9");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // The extra 1000 ms pause depends only on the elapsed time, not on broadcastReceived. Any
        // wait that ends before about 2000 ms triggers it.
        if(tempTime2 - tempTime1 < 2000) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        stateLock = null;
        
        BluetoothLog.w("BluetoothCommManager", "closeResourceInner done");
    }
    
    /**
     * releases the connection resources before a reconnect
     */
    final synchronized void closeResourceForReconnect() {
        // Leaves heartbeatTimer, bluetoothStarted, the download fields, communicationMode,
        // discovering, scanTimeoutTimer and broadcastReceived untouched. It releases only what a
        // new connection attempt would replace.
        connectLock.lock();
        
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect");
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        if(ackTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect-cancel mWaitAckTimeoutTimer");
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        
        if(eventHandler != null){
            eventHandler.removeMessages(0);
            eventHandler.getLooper().quit();
            eventHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.a();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.a();
            readState = null;
        }
        
        // Fixed 500 ms pause. aclDisconnectSignal is neither waited on nor closed here, so
        // whatever state it has carries over.
        try{
            Thread.sleep(500);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        if(connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered == true) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--59--");
            }
        }
        
        // Resets the bond fields and the static connectedDevice2 just as a full close does, and
        // drops the stateLock reference.
        resetState();
        connected = false;
        bondState = -1;
        bondCancelled = false;
        stateLock = null;
        connectedDevice2 = null;
        
        connectLock.unlock();
        
        BluetoothLog.w("BluetoothCommManager", "closeResourceForReconnect end");
    }
    
    /**
     * parameter:whether to send device shutdown command
     */
    public synchronized void closeDevice(boolean needShutDown) {
        // Whether or not a shutdown is requested, the teardown that follows matches closeDevice().
        connectLock.lock();
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice(boolean needShutDown)--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.e("BluetoothCommManager", "closing device");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        // Shutdown handshake. It marks a connect in progress with result code 6 and zeroes the
        // retry counter. It arms a one-shot WaitAckTimeoutTask after ackTimeout (1000 ms),
        // replacing any earlier timer, then sends a frame with command byte 83 and a null payload.
        if(needShutDown == true) {
            if(discovering == true) {
                discovering = false;
            }
            this.connectResult = 6;
            this.connecting = true;
            this.retryCount3 = 0;
            
            CommData frame = new CommData((byte) 83, null);
            this.ackTimeout = 1000;
            if(ackTimeoutTimer != null){
                ackTimeoutTimer.cancel();
                ackTimeoutTimer = null;
            }
            // A new Timer is created for each handshake, because a cancelled Timer cannot schedule
            // again.
            ackTimeoutTimer = new Timer();
            ackTimeoutTimer.schedule(new WaitAckTimeoutTask(this, (byte) 0), ackTimeout);

            sendFrame(frame);
            
            // connectLock is released before the unbounded wait so that threads needing it can
            // run. The object monitor stays held, though, so other synchronized methods still
            // block. Once signalled, closeAckSignal is closed for the next use and the lock is
            // taken back before teardown goes on.
            connectLock.unlock();
            //wait the result of close device
            closeAckSignal.block();
            closeAckSignal.close();
            
            connectLock.lock();
        }
        
        // The heartbeat and acknowledgement timers are cancelled here, after the handshake,
        // because the handshake relies on the acknowledgement timer it just armed.
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        if(eventHandler != null){
            eventHandler.removeMessages(0);
            eventHandler.getLooper().quit();
            eventHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.a();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        if(readState != null){
            readState.a();
            readState = null;
        }
        
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        // Same bounded wait as closeResource: at most 3000 ms, or 500 ms if the disconnect
        // broadcast was already recorded.
        if(broadcastReceived == false) {
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null) {
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--56--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--8");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // Same rule as closeResource: the extra 1000 ms pause runs only when no broadcast was
        // recorded and less than 2000 ms has passed since the wait began.
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }
    
    /**
     * Full close without sending a shutdown frame. Apart from its log text, it does the same steps
     * in the same order as closeResource.
     */
    @Override
    public synchronized void closeDevice(){
        connectLock.lock();
        if(connected2 == false) {
            BluetoothLog.w("BluetoothCommManager", "closeDevice--not open");
            connectLock.unlock();
            return ;
        }
        BluetoothLog.w("BluetoothCommManager", "closing device");
        
        bluetoothStarted = true;
        receiverReady = true;
        try{
            Thread.sleep(20);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        pairRequested = false;
        ackCondition.open();
        
        if(heartbeatTimer != null){
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if(ackTimeoutTimer != null){
            ackTimeoutTimer.cancel();
            ackTimeoutTimer = null;
        }
        
        if(eventHandler != null){
            eventHandler.removeMessages(0);
            eventHandler.getLooper().quit();
            eventHandler = null;
            ctrlThread = null;
        }
        if(downloadHandler != null){
            downloadHandler.removeMessages(0);
            downloadHandler.getLooper().quit();
            downloadHandler = null;
            unpackThread = null;
        }
        if(setupThread != null){
            setupThread.a();
            SetupConnectionThread thread_temp = setupThread;
            try{
                thread_temp.interrupt();
            }catch(Exception e1){
                BluetoothLog.w("BluetoothCommManager", "Exception-1-thread_temp.interrupt Exception:"+e1);
            }
            setupThread = null;
        }
        
        if(readState != null){
            readState.a();
            readState = null;
        }
        
        // wait for the ACTION_ACL_DISCONNECTED broadcast
        long tempTime1 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "close--wait ACL disconnect broadcast");
        if(broadcastReceived == false) {
            // The shorter 500 ms bound applies once broadcastReceived is true.
            aclDisconnectSignal.block(3000);
        }else {
            aclDisconnectSignal.block(500);
        }
        try{
            Thread.sleep(100);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
        aclDisconnectSignal.close();
        
        if(connectBroadcastThread != null){
            connectBroadcastThread.quit();
            connectBroadcastThread = null;
        }else {
            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
        }
        BluetoothLog.w("BluetoothCommManager", "closeResource()--ConnectStateReceiverRegistered="+connectReceiverRegistered);
        if(connectReceiverRegistered == true) {
            try {
                context2.unregisterReceiver(connectStateReceiver);
                connectReceiverRegistered = false;
            }catch(IllegalArgumentException ee) {
                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--13--");
            }catch (Exception e) {
                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--55--");
            }
        }
        
        resetState();
        connected = false;
        
        if(downloading) {
            BluetoothLog.e("BluetoothCommManager", "closeDevice:downloadFlag=true,reset it");
            sendBuffer.clear();
            this.downloading = false;
            this.awaitingSend = false;
            this.ackCount = 0;
            this.idle = true;
            this.downloadState = DownloadState.DOWNLOAD_END;
            downloadCondition.open();
        }
        
        this.communicationMode = -1;
        this.discovering = false;
        this.bondState = -1;
        this.bondCancelled = false;
        connectedDevice2 = null;
        
        if(scanTimeoutTimer != null) {
            BluetoothLog.w("BluetoothCommManager", "cancel mScanTimeoutTimer--7");
            scanTimeoutTimer.cancel();
            scanTimeoutTimer = null;
        }
        long tempTime2 = System.currentTimeMillis();
        BluetoothLog.w("BluetoothCommManager", "tempTime2="+tempTime2+",tempTime1="+tempTime1+",tempTime2-tempTime1="+(tempTime2-tempTime1));
        // With no broadcast recorded and an early return from block, this adds a 1000 ms pause
        // before the method returns.
        if(broadcastReceived == false && (tempTime2 - tempTime1 < 2000)) {
            try{
                Thread.sleep(1000);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
        // Cleared only after the pause check, so that check still sees the value recorded during
        // this close.
        broadcastReceived = false;
        stateLock = null;
        
        connectLock.unlock();
        BluetoothLog.w("BluetoothCommManager", "closing device end");
    }
    
    /**
     * Static context used here only to unregister connectStateReceiver. If it is null, the
     * resulting exception is caught and logged and connectReceiverRegistered stays true.
     */
    static Context context2;
    
    /**
     * Restores the connection fields to their defaults. Clearing connected2 is what turns every
     * later close into an early return.
     */
    private void resetState(){
        this.connectResult = 0;
        this.connecting = false;
        ackTimeout = 1000;
        timeout = 5000;
        this.connected2 = false;
    }    
    
    /**
     * Set back to true when a close cuts a download short.
     */
    private boolean idle = true;
    /**
     * Static. It picks between the 3000 ms and 500 ms ACL waits and decides whether the extra 1000
     * ms pause runs. Every locked close path except closeResourceForReconnect resets it to false
     * at the end.
     */
    private static boolean broadcastReceived = false;
    /**
     * A single static receiver shared by all instances. Its registration is tracked by
     * connectReceiverRegistered.
     */
    static BroadcastReceiver connectStateReceiver = new ConnectStateReceiver();
    
    /**
     * Raw list cleared by the close paths when a download is cut short.
     */
    private List sendBuffer = new ArrayList();
    /**
     * Opened by the close paths after a cut-short download, so it must be non-null whenever
     * downloading is true at close time.
     */
    ConditionVariable downloadCondition = null;
    int ackCount = 0;
    boolean downloading = false;
    boolean awaitingSend = false;
    /**
     * Starts as DOWNLOAD_START. Any close during a download forces it to DOWNLOAD_END.
     */
    DownloadState downloadState = DownloadState.DOWNLOAD_START;
}
