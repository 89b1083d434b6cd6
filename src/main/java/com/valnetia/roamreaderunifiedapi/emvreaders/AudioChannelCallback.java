/*
 * Turns audio-jack events for one AudioChannel into that channel's shared state. Received bytes go
 * into its buffer and failures into its errorCode. Error, receive and timeout events each open its
 * responseCondition to wake a blocked sendAndReceive, while progress and send-OK events are only
 * logged.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class AudioChannelCallback implements CommunicationCallBack {
    private AudioChannel owner;

    AudioChannelCallback(AudioChannel channel) {
        owner = channel;
    }

    @Override
    public final void onError(int errorCode, String message) {
        LogUtils.write(RP450cDeviceManager.TAG, "onError--code=" + errorCode + ", description:" + message);
        // The library's code is only logged; the owner sees 1 for any error, so sendAndReceive
        // returns 1.
        owner.errorCode = 1;
        owner.responseCondition.open();
    }

    @Override
    public final void onProgress(byte[] data) {
        LogUtils.write(RP450cDeviceManager.TAG, "onProgress--data len=" + data.length);
        LogUtils.write(RP450cDeviceManager.TAG, "onProgress--data=" + BtPairingTask.bytesToString(data, true));
    }

    @Override
    public final void onReceive(byte[] receivedData) {
        LogUtils.write(RP450cDeviceManager.TAG, "onReceive--rcv data len=" + receivedData.length);
        LogUtils.write(RP450cDeviceManager.TAG, "onReceive--rcv data=" + BtPairingTask.bytesToString(receivedData, true));
        owner.bufferLock.lock();
        for (int i = 0; i < receivedData.length; i++) {
            owner.receivedData.add(receivedData[i]);
        }
        owner.bufferLock.unlock();
        // Opened after the bytes are added and the lock is released, so a woken sendAndReceive
        // caller finds them through available.
        owner.responseCondition.open();
    }

    @Override
    public final void onSendOK() {
        LogUtils.write(RP450cDeviceManager.TAG, "onSendOK");
    }

    @Override
    public final void onTimeout() {
        LogUtils.write(RP450cDeviceManager.TAG, "onTimeout");
        owner.errorCode = 2;
        owner.responseCondition.open();
    }
}
