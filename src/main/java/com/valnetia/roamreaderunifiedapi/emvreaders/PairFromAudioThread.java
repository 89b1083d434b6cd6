package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class PairFromAudioThread extends Thread {
    private BtPairingTask task;

    PairFromAudioThread(BtPairingTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        LogUtils.write(RP450cDeviceManager.TAG, "pairFromAudio() thread started");
        AudioChannel audioChannel = new AudioChannel(this.task);
        int iRet = audioChannel.open();
        if (iRet != 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "audio open failed,ret=" + iRet);
            this.task.deviceManager.postPairingFailure();
            this.task.deviceManager.pairingLock = null;
            return;
        }
        LogUtils.write(RP450cDeviceManager.TAG, "audio open successful!");
        audioChannel.clearBuffer();
        byte[] sendData = new byte[2];
        sendData[0] = 35;
        sendData[1] = 50;
        iRet = audioChannel.sendAndReceive(sendData, 10000);
        if (iRet != 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "audio exchangeData failed,ret=" + iRet);
            audioChannel.close();
            this.task.deviceManager.postPairingFailure();
            this.task.deviceManager.pairingLock = null;
            return;
        }
        LogUtils.write(RP450cDeviceManager.TAG, "audio exchangeData successful!");
        iRet = audioChannel.available();
        if (iRet == 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "no data receive");
            audioChannel.close();
            this.task.deviceManager.postPairingFailure();
            this.task.deviceManager.pairingLock = null;
            return;
        }
        byte[] rcvData = audioChannel.read(iRet);
        LogUtils.write(RP450cDeviceManager.TAG, "rcvData=" + BtPairingTask.bytesToString(rcvData, true) + " = " + BtPairingTask.bytesToString(rcvData, false));
        this.task.remoteName = new String(rcvData, 0, rcvData.length);
        this.task.passKeyText = Integer.toString(this.task.passKey);

        this.task.deviceManager.postPairingConfirmation(this.task.passKeyText, this.task.remoteName);
        if (this.task.deviceManager.pairingLock.block(30000)) {
            if (this.task.deviceManager.pairingResult) {
                LogUtils.write(RP450cDeviceManager.TAG, "you select:passkey match");
            } else {
                LogUtils.write(RP450cDeviceManager.TAG, "you select:passkey not match");
            }
        } else {
            this.task.deviceManager.pairingResult = false;
            LogUtils.write(RP450cDeviceManager.TAG, "passkeyConfirmCondition.block timeout");
        }
        this.task.deviceManager.pairingLock.close();
        audioChannel.clearBuffer();
        sendData = new byte[3];
        sendData[0] = '#';
        sendData[1] = '3';
        if (this.task.deviceManager.pairingResult) {
            sendData[2] = '\u0001';
        } else {
            sendData[2] = '\u0000';
        }
        iRet = audioChannel.sendAndReceive(sendData, 5000);
        if (iRet == 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "audio exchangeData successful!");
            iRet = audioChannel.available();
            if (iRet == 0) {
                LogUtils.write(RP450cDeviceManager.TAG, "no data receive");
                if (this.task.deviceManager.pairingResult) {
                    this.task.deviceManager.postPairingSuccess();
                } else {
                    this.task.deviceManager.postPairingFailure();
                }
            } else {
                rcvData = audioChannel.read(iRet);
                LogUtils.write(RP450cDeviceManager.TAG, "rcvData=" + BtPairingTask.bytesToString(rcvData, true) + " = " + BtPairingTask.bytesToString(rcvData, false));
                LogUtils.write(RP450cDeviceManager.TAG, "audio help bt pair finish");
                if (this.task.deviceManager.pairingResult) {
                    this.task.deviceManager.postPairingSuccess();
                } else {
                    this.task.deviceManager.postPairingFailure();
                }
            }
        } else {
            LogUtils.write(RP450cDeviceManager.TAG, "audio exchangeData failed,ret=" + iRet);
            this.task.deviceManager.postPairingFailure();
        }
        audioChannel.close();
        this.task.deviceManager.pairingLock = null;
        this.task.deviceManager.pairingResult = false;
        LogUtils.write(RP450cDeviceManager.TAG, "pairFromAudio() thread ended");
    }
}
