/*
 * Runs a reader on the headphone jack as a single shared instance. It turns the manager API's
 * blocking open and close and its asynchronous exchange and cancel into commands on a comm
 * controller. The controller answers through listener methods that run under one shared lock, move
 * the state field between CLOSED, OPENING, IDLE, SENDING, WAITING_RESPONSE, CANCELING and CLOSING,
 * and post results to the caller's callback through a handler on its own thread. Open and close
 * block in waitfor until a listener calls signalfor or time runs out. openDevice must succeed
 * before exchangeData or cancelExchange.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.HandlerThread;

import com.landicorp.robert.comm.adapter.AudioCommAdapter;
import com.landicorp.robert.comm.adapter.CommAdapter;
import com.landicorp.robert.comm.control.CCommController;
import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.setting.AudioCommParam;
import com.landicorp.util.ICommDebug;
import com.landicorp.util.Logger;
import com.landicorp.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioJackManager extends CommunicationManagerBase implements
        CommAdapter.ICommAdapterListener, CCommController.ICommControllerListener
{
    /**
     * Created lazily by getInstance(Context); every later call returns this object and ignores the
     * context it is given.
     */
    private static AudioJackManager instance = null;

    protected Context mContext = null;
    protected CCommController mCommController = null;
    /**
     * Receives exchange results; each exchangeData replaces it, and the two-argument exchangeData
     * reuses whatever was stored last.
     */
    CommunicationCallBack callBack = null;
    /**
     * 信号标志
     */
    private boolean awaitingSignal = false;
    /**
     * 线程锁
     */
    Object lock = new Object();
    /**
     * 打开成功标志
     */
    private boolean ready = false;
    /**
     * Master侧检测MCU回复命令超时
     */
    private Timer exchangeTimer = null;

    protected AudioCommAdapter mAudioCommAdapter = null;
    private CalibrateParamCallback calibrateCallback = null;

    /**
     * Progress messages that arrive while still SENDING are held here and flushed in arrival order
     * once onSend confirms the send.
     */
    private List messageList = new ArrayList();
    /**
     * Holds at most one reply that arrived while still SENDING, because onData clears the list
     * before adding; onSend delivers it.
     */
    private List dataList = new ArrayList();
    /**
     * 通信模式
     */
    CommunicationManagerBase.CommunicationMode communicationMode = CommunicationManagerBase.CommunicationMode.MODE_DUPLEX;
    /**
     * 工作状态
     */
    int state = ExchangeConstants.CLOSED;
    /**
     * Built on callBackThread's looper in openDevice and cleared by closeResource, so every post
     * is guarded by a null check.
     */
    AudioJackCallBackHandler callBackHandler = null;
    private HandlerThread callBackThread = null;

    public static String getLibVersion()
    {
        return "2.2.28.0229";
    }

    /**
     * The error values are only unique within the method that returns them: -1 means an AudioTrack
     * init failure from openDevice, an unfinished exchange from exchangeData and appears again
     * under the cancel names, so read a code by its caller.
     */
    public final static int ERROR_AUDIOJACK_SUCCESS                            =  0;
    public final static int ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL               = -1;
    public final static int ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL              = -2;
    public final static int ERROR_AUDIOJACK_SHAKE_FAIL                         = -3;
    public final static int ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE              = -1;
    public final static int ERROR_AUDIOJACK_DEVICE_NOT_OPEN                    = -2;
    public final static int ERROR_AUDIOJACK_NO_DEVICE_DETECTED                 = -4;
    public final static int ERROR_AUDIOJACK_CANCEL_NOT_NEED                    = -1;
    public final static int ERROR_AUDIOJACK_BE_CANCELING                       = -3;

    public final static int ERROR_AUDIOJACK_DECODE_WAVE_FAIL                   =  3;
    public final static int ERROR_AUDIOJACK_MEMORY_NOT_ENOUGH                  =  4;
    public final static int ERROR_AUDIOJACK_TIMEOUT                            =  5;
    public final static int ERROR_AUDIOJACK_BYTE_FORMAT_ERROR                  =  6;
    public final static int ERROR_AUDIOJACK_FRAME_FORMAT_ERROR                 =  7;
    public final static int ERROR_AUDIOJACK_UNKNOW_ERROR                       =  8;
    public final static int ERROR_AUDIOJACK_WRITE_DATA_ERROR                   =  9;
    public final static int ERROR_AUDIOJACK_READ_DATA_ERROR                    = 10;
    public final static int ERROR_AUDIOJACK_EXCHANGE_STATE_ERROR               = 11;
    public final static int ERROR_AUDIOJACK_CANCEL_SUCCESS                     = 12;
    public final static int ERROR_AUDIOJACK_CANCEL_FAIL                        = 13;
    public final static int ERROR_AUDIOJACK_NODEVICEDETECT                     = 14;
    public final static int ERROR_AUDIOJACK_AUDIOFOCUSLOSS                     = 15;

    public final static String STR_CANCEL_SUCCESS = "Cancel exchange success.";
    public final static String STR_CANCEL_FAILURE = "Cancel exchange failure.";

    /**
     * Protected so callers go through getInstance; registers itself to receive calibration events
     * from the audio adapter.
     */
    protected AudioJackManager(Context context)
    {
        mContext = context;
        mCommController = new CCommControllerEx();
        mAudioCommAdapter = new AudioCommAdapter(mCommController, mContext);
        mAudioCommAdapter.registerAdapterListener(this);
    }

    /**
     * Returns null only when no instance exists yet and the context is null.
     */
    public static synchronized AudioJackManager getInstance(Context context)
    {
        if (instance != null)
            return instance;

        if (context == null)
            return null;

        instance = new AudioJackManager(context);
        return instance;
    }

    /**
     * 注意函数需要获取对象锁，在外部调用时先锁外部对象，而后锁instance，可能会导致死锁！
     */
    public static synchronized AudioJackManager getInstance()
    {
        if (instance != null)
            return instance;

        return null;
    }

    @Override
    public void onSend(byte protocol)
    {
        synchronized (lock)
        {
            if (!ready)
                return;

            if ((protocol == 68) &&
                    (ExchangeConstants.SENDING == state ||
                        ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == communicationMode) &&
                            (ExchangeConstants.CLOSING != state &&
                                ExchangeConstants.CLOSED != state))))
            {

                // Moved on before posting, so a reply seen afterwards takes onData's direct path
                // instead of being buffered.
                state = ExchangeConstants.WAITING_RESPONSE;

                if (callBack != null)
                {
                    Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onSendOK");
                    if (callBackHandler != null)
                        callBackHandler.PostMessageForSendOK(callBack);
                    if (messageList.size() > 0)
                    {
                        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onProgress = " + messageList.size());
                        if (callBackHandler != null)
                            for (int i = 0; i < messageList.size(); i++)
                                callBackHandler.PostMessageForProgress((byte[]) messageList.get(i), callBack);
                        messageList.clear();
                    }
                    // A reply that came in before the send was confirmed finishes the exchange
                    // here: the timer stops, the state returns to IDLE and only the last buffered
                    // reply is delivered.
                    if (dataList.size() > 0)
                    {
                        cancelExchangeTimer();
                        state = ExchangeConstants.IDLE;
                        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onSend : onReceive = " + dataList.size());
                        if (callBackHandler != null)
                            callBackHandler.PostMessageForReceive((byte[]) dataList.get(dataList.size()-1), callBack);
                        dataList.clear();
                    }
                }
            }
        }
    }

    @Override
    public void onParameter(byte[] data)
    {
        synchronized (lock)
        {
            if (awaitingSignal && ExchangeConstants.OPENING == state)
            {

                cancelExchangeTimer();
                ready = true;
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onParameter : open success");
                signalfor();
            }
        }
    }

    @Override
    public void onData(byte[] data)
    {
        synchronized (lock)
        {
            if (!ready)
                return;

            // In duplex mode every open state matches this test, so the SENDING branch below is
            // reached only in master-slave mode.
            if (ExchangeConstants.WAITING_RESPONSE == state ||
                    ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == communicationMode) &&
                            (ExchangeConstants.CLOSING != state && ExchangeConstants.CLOSED != state)))
            {

                // A reply ends the exchange, so the send timeout must not fire afterwards.
                cancelExchangeTimer();
                state = ExchangeConstants.IDLE;

                if (callBack != null)
                {
                    Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : onReceive = " + data.length);
                    if (callBackHandler != null)
                        callBackHandler.PostMessageForReceive(data, callBack);
                }

            }
            else if (ExchangeConstants.SENDING == state)
            {
                // Keeps only the newest early reply; onSend hands it over once the send is
                // confirmed.
                dataList.clear();
                dataList.add(data);
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : sending but recv data,then add to dataList");
            }
        }
    }

    @Override
    public void onCancel(byte[] data)
    {
        synchronized (lock)
        {
            if (!ready)
                return;

            if (ExchangeConstants.CANCELING == state ||
                    ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == communicationMode) &&
                            (ExchangeConstants.CLOSING != state &&
                                ExchangeConstants.CLOSED != state)))
            {

                cancelExchangeTimer();
                state = ExchangeConstants.IDLE;

                if (callBack != null)
                {
                    Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onCancel : onError cancel success.");
                    if (callBackHandler != null)
                        callBackHandler.PostMessageForError(AudioJackManager.ERROR_AUDIOJACK_CANCEL_SUCCESS,
                                AudioJackManager.STR_CANCEL_SUCCESS, callBack);
                }
            }
        }
    }

    @Override
    public void onShutdown(byte[] taskStatus)
    {
        synchronized (lock)
        {

            if (awaitingSignal && ExchangeConstants.CLOSING == state)
            {

                cancelExchangeTimer();
                state = ExchangeConstants.CLOSED;
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onShutdown : close success");
                signalfor();
            }
        }
    }

    @Override
    public void onMessage(byte[] byteOrderList)
    {
        synchronized (lock)
        {
            if (!ready)
                return;

            if (ExchangeConstants.WAITING_RESPONSE == state ||
                    ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == communicationMode) &&
                        (ExchangeConstants.CLOSING != state &&
                            ExchangeConstants.CLOSED != state)))
            {
                if (callBack != null)
                    if (callBackHandler != null)
                        callBackHandler.PostMessageForProgress(byteOrderList, callBack);

            }
            else if (ExchangeConstants.SENDING == state)
            {
                messageList.add(byteOrderList);
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onData : sending but recv message,then add to messageList = " + messageList.size());
            }
        }
    }

    @Override
    public void onError(int code, String message)
    {
        synchronized (lock)
        {
            int errCode = AudioJackManager.ERROR_AUDIOJACK_UNKNOW_ERROR;
            switch (code)
            {
                case -2:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_TIMEOUT;
                }
                break;
                case -6:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                }
                break;
                case -5:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                }
                break;
                case -1:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                }
                break;
                case -3:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_WRITE_DATA_ERROR;
                }
                break;
                case -4:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_READ_DATA_ERROR;
                }
                break;
                case -9:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_AUDIOFOCUSLOSS;
                }
                break;
                case -10:
                {
                    errCode = AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT;
                }
                break;
                // Code -11 leaves the method before signalfor, so it neither wakes a blocked open
                // or close nor reaches the callback.
                case -11:
                {
                    // 忽略该错误
                    return;
                }
            }

            // Errors before the handshake are not reported to the callback; signalfor below still
            // wakes launchDevice, which then sees ready false and returns SHAKE_FAIL.
            if (ready)
            {
                // A lost device clears ready, so exchangeData, cancelExchange and isConnected
                // treat the link as closed from now on.
                if(AudioJackManager.ERROR_AUDIOJACK_NODEVICEDETECT == errCode)
                {
                    ready = false;
                }
                // CANCELING is named only for master-slave mode because the duplex clause already
                // covers it.
                if (ExchangeConstants.WAITING_RESPONSE == state ||
                        ExchangeConstants.SENDING == state ||
                        (ExchangeConstants.CANCELING == state && CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE == communicationMode) ||
                        ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == communicationMode) &&
                                (ExchangeConstants.CLOSING != state &&
                                        ExchangeConstants.CLOSED != state)))
                {

                    cancelExchangeTimer();
                    state = ExchangeConstants.IDLE;

                    if (callBack != null)
                    {
                        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "onError : onError [" + errCode + "] " + message);
                        if (callBackHandler != null)
                            callBackHandler.PostMessageForError(errCode, message, callBack);
                    }
                }

            }

            // Runs for every code except -11, so an error during open or close ends the wait early
            // instead of letting it time out.
            signalfor();
        }
    }

    @Override
    public void onDevicePlugged()
    {
    }

    @Override
    public void onDeviceUnplugged()
    {
    }


    /**
     * Blocks until signalfor clears awaitingSignal or the timeout passes. lock.wait releases the
     * lock, so the listener methods can run while the caller is inside synchronized(lock). Elapsed
     * time is measured from the first entry, so a spurious wake loops back to wait again. With
     * 12000 ms and a signal at 3000 ms it returns true. A timeout of 0 waits with no limit and
     * then returns false, since any elapsed time is at least 0.
     */
    protected boolean waitfor(long milliseconds)
    {
        synchronized (lock)
        {
            awaitingSignal = true;

            long last = System.currentTimeMillis();
            do {
                try
                {
                    lock.wait(milliseconds);

                    long now = System.currentTimeMillis();
                    // The clock is checked before the flag, so a signal that lands on the deadline
                    // is still reported as a timeout.
                    if (now - last >= milliseconds)
                    {
                        awaitingSignal = false;
                        return false;
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            } while (awaitingSignal);

            return true;
        }
    }

    /**
     * notify wakes a single waiter; only one open or close can be waiting, because those callers
     * hold this object's monitor.
     */
    protected void signalfor()
    {
        synchronized (lock)
        {
            awaitingSignal = false;
            lock.notify();
        }
    }

    /**
     * Replaces any running exchange timer with a new daemon Timer that runs the task once after
     * timeout ms. A null task or a timeout of 0 or less leaves no timer running, and the old one
     * keeps running.
     */
    protected void launchExchangeTimer(TimerTask task, long timeout)
    {
        synchronized (lock)
        {
            if (task != null)
            {
                if (timeout > 0)
                {
                    if (exchangeTimer != null)
                        exchangeTimer.cancel();
                    exchangeTimer = new Timer("Robert.AudioJackManager.Exchange.Timer", true);
                    exchangeTimer.schedule(task, timeout);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly; after the first call the field is null and nothing happens.
     */
    protected void cancelExchangeTimer()
    {
        synchronized (lock)
        {
            if (exchangeTimer != null)
            {
                exchangeTimer.cancel();
                exchangeTimer = null;
            }
        }
    }

    /**
     * Opens the controller with the F2F project setting; a null param is passed through as given.
     */
    protected int openAJDevice(AudioCommParam param, Context context, CCommController.ICommControllerListener listener)
    {
        return mCommController.Open(param, context, listener, CCommController.CommProject.PRJ_COMM_F2F);
    }

    @Override
    public synchronized int openDevice(String address, CommParameter param, CommunicationCallBack cb,
                                       CommunicationManagerBase.CommunicationMode mode)
    {
        // Uses a 12000 ms handshake timeout by default.
        return openDevice(address, param, cb, mode, 12000);
    }

    public synchronized int openDevice(String address, CommParameter param, CommunicationCallBack cb,
                                       CommunicationManagerBase.CommunicationMode mode, long timeout)
    {
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : enter...");
        // Tears down any earlier session, including its callback thread, before starting a new
        // one.
        this.closeResource();
        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : closeResource ok...");
        if(isWiredHeadsetOn() == false)
            return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;

        AudioCommParam audioParam = null;
        if (param != null)
        {
            audioParam = param.getAudioCommParam();
        }

        int nRet = ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
        // Tries up to three times, retrying only when AudioTrack (-6) or AudioRecord (-5) fails to
        // start, with the resources reset between tries. For example, results -6, -6, 0 succeed on
        // the third try, while any other failure returns DEVICE_NOT_OPEN at once. If all three
        // tries fail, the last mapped code is returned.
        for (int j = 0; j < 3; j++)
        {
            nRet = openAJDevice(audioParam, mContext, this);
            if (nRet != ERROR_AUDIOJACK_SUCCESS)
            {
                switch (nRet)
                {
                    case -6:
                        this.closeResource();
                        nRet = AudioJackManager.ERROR_AUDIOJACK_INIT_AUDIOTRACK_FAIL;
                        continue;

                    case -5:
                        this.closeResource();
                        nRet = AudioJackManager.ERROR_AUDIOJACK_INIT_AUDIORECORD_FAIL;
                        continue;

                    default:
                        this.closeResource();
                        nRet = AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
                        return nRet;
                }
            }

            nRet = AudioJackManager.ERROR_AUDIOJACK_SUCCESS;
            break;
        }
        if (nRet != ERROR_AUDIOJACK_SUCCESS)
        {
            return nRet;
        }

        Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : open Controller ok...");

        // The callback and mode are stored and the handler thread is started before the handshake,
        // so listener events during launchDevice already find them.
        synchronized (lock)
        {
            this.callBack = cb;
            this.communicationMode = mode;
            cancelExchangeTimer();

            callBackThread = new HandlerThread("Robert.AudioJackManager.CallBackThread");
            callBackThread.start();
            callBackHandler = new AudioJackCallBackHandler(this, callBackThread.getLooper());

            Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice : ready launchDevice...");

            nRet = launchDevice(timeout);
            return nRet;
        }
    }

    /**
     * Performs the handshake: it sends the parameter command, enters OPENING and waits for
     * onParameter to set ready. A send failure, a timeout or an error without ready closes the
     * resources and returns SHAKE_FAIL (-3). On success the state becomes IDLE.
     */
    private int launchDevice(long timeout)
    {
        synchronized (lock)
        {
            Logger.shareInstance().writeLog("I-AudioJackManger.txt", "launchDevice : start...");

            int ret;
            // Reset here so that an earlier session's flag cannot make this handshake look
            // successful.
            ready = false;
            ret = mCommController.SendParameter();
            if (ret != 0)
            {
                this.closeResource();
                ret = AudioJackManager.ERROR_AUDIOJACK_SHAKE_FAIL;
                return ret;
            }

            state = ExchangeConstants.OPENING;
            if (!waitfor(timeout))
            {
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "openDevice waitfor timeout...");
            }

            Logger.shareInstance().writeLog("I-AudioJackManger.txt", "launchDevice : end...");
            if (ready)
            {
                state = ExchangeConstants.IDLE;
                ret = AudioJackManager.ERROR_AUDIOJACK_SUCCESS;
            }
            else
            {
                this.closeResource();
                ret = AudioJackManager.ERROR_AUDIOJACK_SHAKE_FAIL;
            }
            return ret;
        }
    }

    @Override
    public synchronized int exchangeData(List byteOrderList, long maxTimeout, CommunicationCallBack cb)
    {
        synchronized (lock)
        {
            // Both conditions are needed: the controller can stay open after onError has cleared
            // ready on a lost device.
            if (!mCommController.isOpened() || !ready) {
                return AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            if(isWiredHeadsetOn() == false)
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;

            // Master-slave mode allows one exchange at a time, starting only from IDLE; duplex
            // mode lets a new send overlap one that is still in progress.
            if ((ExchangeConstants.IDLE != state) && (CommunicationManagerBase.CommunicationMode.MODE_DUPLEX != communicationMode))
            {
                return AudioJackManager.ERROR_AUDIOJACK_EXCHANGE_NOT_COMPLETE;
            }

            this.callBack = cb;

            cancelExchangeTimer();
            // Buffers are emptied before sending, so early replies or messages from a previous
            // exchange cannot be delivered for this one.
            dataList.clear();
            messageList.clear();
            int nRet = mCommController.SendData(StringUtil.ByteList2byteArray(byteOrderList));
            if (nRet == ERROR_AUDIOJACK_SUCCESS)
            {
                // SENDING lasts until onSend confirms protocol 68; the timer then covers the rest
                // of the wait, and a maxTimeout of 0 or less runs without a timer.
                state = ExchangeConstants.SENDING;

                launchExchangeTimer(new SendTimeoutCheckTask(this), maxTimeout);
                nRet = AudioJackManager.ERROR_AUDIOJACK_SUCCESS;
            }
            else
            {
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "SendData Fail...");
                nRet = AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }
            return nRet;
        }
    }

    @Override
    public synchronized int cancelExchange()
    {
        synchronized (lock)
        {
            if (!mCommController.isOpened() || !ready) {
                return AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }

            if(isWiredHeadsetOn() == false)
                return ERROR_AUDIOJACK_NO_DEVICE_DETECTED;

            // In master-slave mode a second cancel while one is pending returns BE_CANCELING (-3);
            // duplex mode sends it again.
            if ((CommunicationManagerBase.CommunicationMode.MODE_DUPLEX != communicationMode) && (ExchangeConstants.CANCELING == state))
            {
                return AudioJackManager.ERROR_AUDIOJACK_BE_CANCELING;
            }

            // The exchange timer is dropped first so that its task cannot fire during the cancel;
            // the cancel then gets its own 8000 ms timer.
            cancelExchangeTimer();
            int nRet = mCommController.SendCancel();
            if(nRet == ERROR_AUDIOJACK_SUCCESS)
            {
                state = ExchangeConstants.CANCELING;
                launchExchangeTimer(new CancelExchangeTimeoutTask(this), 8000);
            }
            else
            {
                Logger.shareInstance().writeLog("I-AudioJackManger.txt", "SendCancel Fail...");
                nRet =  AudioJackManager.ERROR_AUDIOJACK_DEVICE_NOT_OPEN;
            }
            return nRet;
        }
    }

    @Override
    public synchronized void closeDevice()
    {
        synchronized (lock)
        {
            // A graceful shutdown is tried only on an open, handshaken link with the headset still
            // present; otherwise the resources are just released.
            if (mCommController.isOpened() && ready)
            {
                cancelExchangeTimer();
                if(isWiredHeadsetOn())
                {
                    state = ExchangeConstants.CLOSING;
                    // Waits up to 12000 ms for onShutdown; on failure or timeout closeResource
                    // still runs below.
                    if (mCommController.SendShutDown() == 0)
                        if (!waitfor(12000))
                            Logger.shareInstance().writeLog("I-AudioJackManger.txt", "closeDevice waitfor timeout...");
                }
            }
            closeResource();
        }
    }

    @Override
    public synchronized void closeResource()
    {
        // Closes the controller before taking the lock, then resets ready and the state, so any
        // later listener event is ignored.
        mCommController.Close();
        cancelExchangeTimer();

        synchronized (lock)
        {
            ready = false;
            state = ExchangeConstants.CLOSED;

            if (callBackThread != null)
            {
                callBackThread.quit();
                // The thread is not joined when this is called from a callback running on it,
                // since joining itself would block for the full 10 s; the join is capped at 10 s
                // either way.
                if (callBackThread.getId() != Thread.currentThread().getId())
                {
                    try
                    {
                        callBackThread.join(10000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                callBackThread = null;
                callBackHandler = null;
            }
        }
    }

    public synchronized void closeAudioResource()
    {
        closeResource();
    }

    @Override
    public synchronized int openDevice(String devAddr, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode mode)
    {
        return openDevice(devAddr, null, cb, mode);
    }

    @Override
    public synchronized int exchangeData(List byteOrderList, long maxTimeout)
    {
        return exchangeData(byteOrderList, maxTimeout, callBack);
    }

    public synchronized ICommDebug getDebugCtrl()
    {
        return Logger.shareInstance();
    }

    @Override
    public synchronized boolean calibrateCommParameter(String dev, CalibrateParamCallback callback)
    {
        if (callback == null)
            return false;

        calibrateCallback = callback;

        // The callback receives onProgress, onInformation and onComplete below until it is
        // replaced. Those methods lock on this object, so they wait while a synchronized method
        // such as openDevice is running.
        return mAudioCommAdapter.startAdapt();
    }

    @Override
    public synchronized void stopCalibrate()
    {
        mAudioCommAdapter.stopAdapt();
    }

    @Override
    public synchronized int openDevice(String devAddr)
    {
        return openDevice(devAddr, (CommParameter) null);
    }


    @Override
    public void onProgress(double progress)
    {
        synchronized (this)
        {
            if (calibrateCallback != null)
                calibrateCallback.onProgress(progress);
        }
    }

    public void onInformation(String msg, AudioCommParam param)
    {
        synchronized (this)
        {
            if (calibrateCallback != null)
                calibrateCallback.onInformation(msg);
        }
    }

    public void onComplete(int errcode, AudioCommParam param)
    {
        synchronized (this)
        {
            if (calibrateCallback != null)
            {
                // Wraps the adapter's tuned AudioCommParam as an audio-jack CommParameter before
                // handing it back.
                CommParameter gen = new CommParameter(param, CommParameter.CommParamType.TYPE_AUDIOJACK);
                calibrateCallback.onComplete(errcode, gen);
            }
        }
    }

    @Override
    public void onComplete(int errcode, Object data)
    {
        this.onComplete(errcode, (AudioCommParam) data);
    }

    @Override
    public void onInformation(String msg, Object data)
    {
        this.onInformation(msg, (AudioCommParam) data);
    }

    @Override
    public synchronized int openDeviceWithSetpin(String devAddr, String setpin, CommunicationCallBack cb)
    {
        return 0;
    }

    @Override
    public void breakOpenProcess()
    {

    }

    @Override
    public synchronized int openDevice(String devAddr, CommParameter param)
    {
        // With parameters and no callback, the device is opened in master-slave mode.
        return openDevice(devAddr, param, null, CommunicationManagerBase.CommunicationMode.MODE_MASTERSLAVE);
    }

    @Override
    public synchronized int openDevice(String devAddr, CommunicationCallBack cb)
    {
        // With a callback and no parameters, the device is opened in duplex mode.
        return openDevice(devAddr, null, cb, CommunicationManagerBase.CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDeviceWithSetpin(String devAddr, String setpin, CommunicationCallBack cb, CommunicationManagerBase.CommunicationMode mode) {
        return 0;
    }

    @Override
    public void downLoad(String path, DownloadCallback callback) {

    }

    @Override
    public void newDownload(String path, DownloadCallback callback) {

    }

    @Override
    public void cancelDownload() {

    }

    @Override
    public ArrayList getBondedDevices() {
        return null;
    }


    @Override
    public int getCommunicationMode() {
        // Returns 1 for duplex and 0 for master-slave.
        if (communicationMode == CommunicationManagerBase.CommunicationMode.MODE_DUPLEX)
            return 1;
        else
            return 0;
    }

    @Override
    public CommunicationManagerBase.DeviceCommunicationChannel getDeviceCommunicationChannel()
    {
        return CommunicationManagerBase.DeviceCommunicationChannel.AUDIOJACK;
    }


    @Override
    public synchronized boolean isConnected()
    {
        synchronized (lock)
        {
            if (!mCommController.isOpened() || !ready)
                return false;

            return isWiredHeadsetOn();
        }
    }

    /**
     * Reads the system AudioManager's wired-headset flag; returns false when no context is set.
     */
    protected boolean isWiredHeadsetOn() {
        if (mContext != null) {
            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            return am.isWiredHeadsetOn();
        }
        return false;
    }
}
