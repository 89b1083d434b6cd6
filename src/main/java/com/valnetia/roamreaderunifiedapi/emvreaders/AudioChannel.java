/*
 * Wraps the audio-jack channel from CommunicationManagerBase as a blocking request/response link
 * with a byte buffer. open clears the buffer and opens the channel in duplex mode with an
 * AudioChannelCallback. sendAndReceive then sends bytes and blocks on responseCondition until that
 * callback reports data, an error or a timeout. The callback appends received bytes to
 * receivedData under bufferLock and sets errorCode, which this class reads after the wait.
 * available, read and clearBuffer take the same lock.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.ConditionVariable;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class AudioChannel {
    private CommunicationManagerBase channel;
    /**
     * Opened by the callback thread and closed here before each send, so a signal left over from
     * an earlier exchange does not end the next wait early.
     */
    ConditionVariable responseCondition;
    /**
     * 0 means no failure; the callback writes 1 on error and 2 on timeout.
     */
    int errorCode;
    List<Byte> receivedData;
    Lock bufferLock;
    private CommunicationCallBack callback;
    final BtPairingTask task;

    public AudioChannel(BtPairingTask task) {
        this.task = task;
        this.channel = null;
        this.responseCondition = null;
        this.errorCode = 0;
        this.receivedData = new ArrayList();
        this.bufferLock = null;
        this.callback = new AudioChannelCallback(this);
        this.channel = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, task.deviceManager.context);
        this.responseCondition = new ConditionVariable();
        this.errorCode = 0;
        this.bufferLock = new ReentrantLock();
        this.receivedData.clear();
    }

    public final int open() {
        this.errorCode = 0;
        this.bufferLock.lock();
        this.receivedData.clear();
        this.bufferLock.unlock();
        int ret = channel.openDevice("", callback, CommunicationMode.MODE_DUPLEX);
        if (ret == 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "audio open successful!");
        } else {
            LogUtils.write(RP450cDeviceManager.TAG, "audio open failed,ret=" + ret);
        }
        return ret;
    }

    /**
     * The result is errorCode when the callback set one, else -1 when no callback opened the
     * condition within timeout ms, else the value exchangeData returned. For example, with timeout
     * 10000 and onTimeout firing, the result is 2.
     */
    public final int sendAndReceive(byte[] sendData, int timeout) {
        int rs = 0;
        List sendBuf = new ArrayList();
        this.responseCondition.close();
        this.errorCode = 0;
        for (int i = 0; i < sendData.length; i++) {
            sendBuf.add(sendData[i]);
        }
        int ret = this.channel.exchangeData(sendBuf, timeout);
        if (!this.responseCondition.block(timeout)) {
            ret = -1;
        }
        this.responseCondition.close();
        if (this.errorCode != 0) {
            rs = this.errorCode;
        } else {
            rs = ret;
        }
        return rs;
    }

    public final void close() {
        this.channel.closeResource();
        LogUtils.write(RP450cDeviceManager.TAG, "audio close successful!");
    }

    public final int available() {
        this.bufferLock.lock();
        int length = this.receivedData.size();
        this.bufferLock.unlock();
        return length;
    }

    /**
     * With 5 bytes buffered, read(8) returns all 5 and empties the buffer, while read(3) returns
     * the first 3 and leaves 2.
     */
    public final byte[] read(int len) {
        this.bufferLock.lock();
        byte[] newdata;
        int i;
        if (len > this.receivedData.size()) {
            newdata = new byte[this.receivedData.size()];
            for (i = 0; i < this.receivedData.size(); i++) {
                newdata[i] = this.receivedData.get(i).byteValue();
            }
            this.receivedData.clear();
        } else {
            newdata = new byte[len];
            for (i = 0; i < len; i++) {
                // remove(0) takes bytes from the front, so bytes come out in the order they
                // arrived.
                newdata[i] = this.receivedData.remove(0).byteValue();
            }
        }
        this.bufferLock.unlock();
        return newdata;
    }

    public final void clearBuffer() {
        this.bufferLock.lock();
        this.receivedData.clear();
        this.bufferLock.unlock();
    }
}
