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
        if (i == 30001) {
            SdkLog.logDebug("TradeMsg.MSG_DO_TRADE");
            try {
                QPOSService.access$000(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30002) {
            try {
                QPOSService.access$200(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30003) {
            try {
                QPOSService.access$300(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30005) {
            try {
                QPOSService.access$400(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30006) {
            try {
                QPOSService.access$500(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30007) {
            try {
                QPOSService.access$600(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30008) {
            try {
                QPOSService.access$700(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30009) {
            try {
                QPOSService.access$800(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30011) {
            // Unlike the other codes, this finishes the task whether the call succeeds or fails.
            try {
                boolean z = QPOSService.access$1100(thread.service, 1);
                // Connected state and the callback happen only when the call returns true; false
                // finishes silently.
                if (z) {
                    QPOSService.access$1200(thread.service, true);
                    thread.service.onRequestQposConnected();
                }
            }
            catch (Exception e) {
                // The error is reported, but the task is still finished below.
                thread.service.onError(QPOSService.Error.UNKNOWN);
            }
            thread.service.finishTask();
            return;
        } else if (i == 30012) {
            try {
                QPOSService.access$1300(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30013) {
            try {
                QPOSService.access$1400(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30014) {
            try {
                QPOSService.access$1500(thread.service);
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
                thread.service.finishTask();
            }
        } else if (i == 30020) {
            try {
                // The task is always finished afterwards and the service is set back to IDLE, even
                // after an error.
                thread.service.doTask();
            } catch (Exception e) {
                thread.service.onError(QPOSService.Error.UNKNOWN);
            }
            thread.service.finishTask();
            // Set after finishTask, so the busy state returns to IDLE only once the task has been
            // finished.
            thread.service.busyState = BusyState.IDLE;
        }
    }
}
