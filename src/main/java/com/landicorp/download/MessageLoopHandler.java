/*
 * Turns loop events into state on the owning download: a finished send, received bytes, or an
 * error, each written before the matching waiting condition is opened; unmatched codes are only
 * logged.
 */
package com.landicorp.download;

import android.os.Handler;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;

final class MessageLoopHandler extends Handler {
    private MessageLoopThread loopThread;

    MessageLoopHandler(MessageLoopThread thread) {
        loopThread = thread;
    }

    @Override
    public final void handleMessage(Message msg) {
        BluetoothLog.w("download", "NotifyEventHandler--handle event=:" + msg.what);
        switch (msg.what) {
        case 1:
            BluetoothLog.w("download", "NotifyEventHandler--send ok");
            loopThread.loopOwner.sendOkCondition.open();
            break;

        case 2:
            BluetoothLog.w("download", "NotifyEventHandler--received data, len=:" + msg.arg1);
            byte receivedData[] = (byte[]) msg.obj;
            // receiveBuffer must be at least as long as the incoming array, or this copy throws,
            // and the length comes from arg1, not from the array's length.
            for (int i = 0; i < receivedData.length; i++) {
                loopThread.loopOwner.receiveBuffer[i] = receivedData[i];
            }

            loopThread.loopOwner.receiveLength = msg.arg1;
            // This is opened only after the buffer and length are written, so the waiter reads
            // complete data.
            loopThread.loopOwner.dataReadCondition.open();
            break;

        case 3:
            BluetoothLog.w("download", "NotifyEventHandler--error happen,errorCode=" + msg.arg1);
            // The same condition as a successful send is opened, so sendErrorCode is what tells an
            // error wake-up apart from success.
            loopThread.loopOwner.sendErrorCode = msg.arg1;
            loopThread.loopOwner.sendOkCondition.open();
            break;
        }
    }
}
