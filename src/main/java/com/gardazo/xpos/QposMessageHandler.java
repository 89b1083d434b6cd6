/*
 * Handler on the looper thread that turns message codes into calls on the service, so each
 * operation runs on that thread rather than the sender's. Codes 30001 to 30014 (except 30004 and
 * 30010) and 30020 are handled. Any other code is only logged. For most codes finishTask is called
 * only when the operation throws, while 30011 and 30020 always finish the task here.
 */
package com.gardazo.xpos;

import android.os.Handler;
import android.os.Message;

/**
 * Message handler for processing various trade and device messages
 */
final class QposMessageHandler extends Handler {

    private QposLooperThread thread;
    QposMessageHandler(QposLooperThread thread) {
        this.thread = thread;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        SdkLog.logDebug("mythread hanlde msg");
        int i = msg.what;
        // On success these branches leave the task open. Only an exception reports Error.UNKNOWN
        // and calls finishTask.
        if (i == 30001) {
            SdkLog.logDebug("TradeMsg.MSG_DO_TRADE");
            try {
                thread.service.doTrade();
            } catch (Exception e) {
                // Only Exception is caught, so an Error thrown by the operation escapes
                // handleMessage.
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30002) {
            try {
                thread.service.doTradeQF();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30003) {
            try {
                thread.service.doEmvApp();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30005) {
            try {
                thread.service.getQposId();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30006) {
            try {
                thread.service.getQposInfo();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30007) {
            try {
                thread.service.updatePosFirmware();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30008) {
            try {
                thread.service.getSignature();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30009) {
            try {
                thread.service.getPin();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30011) {
            try {
                // On a true result the service is marked connected before the listener is told. A
                // false result reports nothing.
                boolean z = thread.service.openChannel(1);
                if (z) {
                    thread.service.setConnected(true);
                    thread.service.onRequestQposConnected();
                }
            }
            catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
            }
            // Runs whether opening succeeded, returned false or threw, so every 30011 message ends
            // its task.
            thread.service.finishTask();
            return;
        } else if (i == 30012) {
            try {
                thread.service.powerOnIcc();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30013) {
            try {
                thread.service.powerOffIcc();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30014) {
            try {
                thread.service.sendApdu();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30020) {
            try {
                // Unlike most codes, this one finishes the task even on success, then sets
                // busyState to IDLE. So busyState is IDLE after every 30020 message, even when
                // doTask throws.
                thread.service.doTask();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
            }
            thread.service.finishTask();
            thread.service.busyState = BusyState.IDLE;
        }
    }
}
