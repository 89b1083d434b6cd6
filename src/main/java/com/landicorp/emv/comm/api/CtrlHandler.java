/*
 * Handles each message posted to the control looper and moves the connection state machine kept in
 * thread.manager, whose connect result is a number from 0 to 6. A message with arg1 0 carries a
 * received CommData frame. In state 3 that frame is matched as an ACK or NAK against the last
 * frame sent, in state 4 data is acknowledged and handed on, and in states 5 and 6 it is the reply
 * to a cancel or shutdown frame. arg1 20 reports a disconnect, which tears down the workers and
 * may reconnect to deviceAddress and resend pendingData; any other arg1 is an error code that
 * leads to resends with growing limits or to failure. Frame numbers come from the global FrameUtil
 * send counter, which is saved, moved for each ACK, NAK or resend, and restored. Outcomes reach
 * waiters through the manager's ackCondition, downloadCondition and closeAckSignal, and reach
 * callers through helper threads started here, most of them after connectLock has been released.
 */
package com.landicorp.emv.comm.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.landicorp.liu.comm.api.BluetoothLog;
import com.landicorp.liu.comm.api.CommData;
import com.landicorp.liu.comm.api.CommFrame;
import com.landicorp.liu.comm.api.FrameState;
import com.landicorp.liu.comm.api.FrameUtil;
import com.landicorp.liu.comm.api.ResultCode;

import java.util.Timer;

/**
 * A Handler whose implicit no-argument super constructor binds it to the Looper of the thread that
 * constructs it. The teardown branches below quit that same Looper through getLooper(), after
 * which no further messages are dispatched to it.
 */
final class CtrlHandler extends Handler {
    /**
     * Back-reference whose manager field holds every piece of shared state this handler reads or
     * changes. The handler keeps no state of its own between messages.
     */
    EventThread thread;

    /**
     * Only stores the event thread. Every message is read through thread.manager without a null
     * check, so the manager must be in place before the first message is dispatched.
     */
    CtrlHandler(EventThread eventThread) {
        thread = eventThread;
    }

    /**
     * Dispatches on msg.arg1: 0 means msg.obj holds a decoded CommData frame, 20 starts disconnect
     * handling, and any other value is treated as an error result code. connectLock is taken
     * before the dispatch. The branches for connect results 0 to 6 leave it released on their way
     * out, some of them early, so that signals and callback threads run without it.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Stays null outside arg1 0. A branch may later reuse the variable to build an outgoing
        // ACK, NAK, cancel or shutdown frame.
        CommData recvCommData = null;
        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("CtrlThread handleMessage result:")).append(msg.arg1).toString());
        // Held across the state switch so that the connect result, counters and timers in the
        // manager change together as one step. Other code taking connectLock waits until the
        // branch releases it.
        thread.manager.connectLock.lock();
        BluetoothLog.e("BluetoothCommManager", "CtrlThread  lock 1");
        // arg1 0: a frame arrived. How it is handled depends on the connect result the manager
        // reports at this moment.
        if (msg.arg1 == 0) {
            recvCommData = (CommData) msg.obj;
            if (recvCommData == null) BluetoothLog.e("BluetoothCommManager", "recvCommData==null");
            BluetoothLog.e("BluetoothCommManager", (new StringBuilder("Device state:")).append(thread.manager.getConnectResult(thread.manager)).toString());
            // States 0 to 2 ignore incoming frames and only release the lock. Going by the log
            // text in each branch, 3 is sending, 4 is receiving, 5 is a pending cancel and 6 is a
            // pending shutdown.
            switch (thread.manager.getConnectResult(thread.manager)) {
                case 0:
                    thread.manager.connectLock.unlock();
                    break;
                case 1:
                    thread.manager.connectLock.unlock();
                    break;
                case 2:
                    thread.manager.connectLock.unlock();
                    break;
                case 3:
                    // In duplex mode (communicationMode 1), a type 68 data frame can arrive while
                    // our own frame still awaits its ACK. It is acknowledged and delivered here
                    // without leaving state 3, so the outstanding send keeps waiting for its own
                    // ACK. In master-slave mode such a frame falls through to the data-or-message
                    // arm further down.
                    if (thread.manager.communicationMode == 1 && recvCommData.getType() == 68)// twowaycomm
                    {
                        BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX--receive data");
                        // maxFrameSize is used here, as in state 4, to hold the number of the
                        // frame just received. maxBufferSize keeps the number of the last frame
                        // delivered, and comparing the two below detects a repeat.
                        thread.manager.maxFrameSize = recvCommData.getFrameNum();
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("recvData framNum=")).append(thread.manager.maxFrameSize).toString());
                        // Unboxes the payload into a plain byte array before recvCommData is
                        // reused for the ACK. An empty payload gives a zero-length array.
                        byte receivedBytes[] = new byte[recvCommData.getData().size()];
                        for (int k = 0; k < recvCommData.getData().size(); k++)
                            receivedBytes[k] = ((Byte) recvCommData.getData().get(k)).byteValue();

                        // The ACK is a type 65 frame with no payload, numbered with the received
                        // number plus one. This is the same rule the ACK check below expects of
                        // frames we send. For example, data frame 12 is answered with ACK 13.
                        recvCommData = new CommData((byte) 65, null);
                        // The FrameUtil counter is global, so it is saved, overwritten just for
                        // this one ACK and restored afterwards. This leaves the outgoing sequence
                        // exactly where it was before the ACK.
                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                        FrameUtil.setSendFrameNumber((short) (1 + thread.manager.maxFrameSize));
                        thread.manager.sendFrame(thread.manager, recvCommData);
                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                        // The ACK goes out before this check, so a repeated frame is still
                        // acknowledged; only its delivery to the callback is skipped.
                        if (thread.manager.maxFrameSize == thread.manager.maxBufferSize) {
                            BluetoothLog.w("BluetoothCommManager", "in state_sending--MODE_DUPLEX-received same fram,but we have received it last time,abandon it now");
                        } else {
                            // The number is recorded before the callback thread starts, so a
                            // second copy arriving while that callback runs is already recognised
                            // as a repeat.
                            thread.manager.maxBufferSize = thread.manager.maxFrameSize;
                            (new ReceiveCallbackThread(this, receivedBytes)).start();
                        }
                        thread.manager.connectLock.unlock();
                        break;
                    }
                    // Type 65 is an ACK, per the inline note. As the log text reads it, the last
                    // data frame sent has the number getSendFrameNumber() - 8, and a matching ACK
                    // carries that number plus one.
                    if (recvCommData.getType() == 65) {//ack
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("received ACK:FrameNum=")).append(recvCommData.getFrameNum()).append(",last send data framNUM=").append(FrameUtil.getSendFrameNumber() - 8).toString());
                        boolean ackMatched = false;
                        // For a counter of 8 or more, the expected ACK is counter - 7: a counter
                        // of 20 means frame 12 was sent and ACK 13 is expected. Negative counters
                        // take the same branch. For 0 to 7 the number wrapped past 0xffff, so
                        // 0x10000 is added: a counter of 7 means frame 0xffff was sent and the ACK
                        // wraps to 0, while a counter of 3 means frame 65531 and ACK 65532.
                        if (FrameUtil.getSendFrameNumber() < 0 || FrameUtil.getSendFrameNumber() > 7) {
                            if (recvCommData.getFrameNum() == FrameUtil.getSendFrameNumber() - 8 + 1)
                                ackMatched = true;
                        } else {
                            ackMatched = recvCommData.getFrameNum() == 0 && 0x10000 + FrameUtil.getSendFrameNumber() - 8 == 0xffff || recvCommData.getFrameNum() == 0x10000 + FrameUtil.getSendFrameNumber() - 8 + 1;
                        }
                        // A matching ACK completes the send. Retry counters are zeroed, the ACK
                        // timer is cancelled, waiters on ackCondition are released, and the state
                        // moves to 4 so the next data frame is handled by the receiving branch.
                        if (ackMatched) {
                            thread.manager.nakCount = 0;
                            thread.manager.recvCount = 0;
                            // Captured before clearConnecting runs, so the download wake-up below
                            // uses the value from the moment the ACK arrived.
                            boolean wasAwaitingSend = thread.manager.awaitingSend;
                            thread.manager.clearConnecting(thread.manager, false);
                            thread.manager.setConnectResult(thread.manager, 4);// STATE_RECVING
                            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("time of from send to received ack =")).append(System.currentTimeMillis() - thread.manager.lastActiveTime).toString());
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            BluetoothLog.w("BluetoothCommManager", "send open 2");
                            // ackCondition is opened on success, on give-up and on disconnect
                            // alike. Being woken therefore does not by itself tell a blocked
                            // sender that the frame arrived.
                            thread.manager.ackCondition.open();
                            thread.manager.pairRequested = false;
                            thread.manager.nakCount = 0;
                            thread.manager.retryCount = 0;
                            // During a download, the result goes to the downloader through
                            // downloadState, and downloadCondition is opened only if a send was
                            // awaited. Otherwise SendOkThread reports success on its own thread,
                            // outside this looper.
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_SEND_OK;
                                if (wasAwaitingSend) {
                                    thread.manager.downloadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--0");
                                }
                            } else {
                                (new SendOkThread(this)).start();
                            }
                        } else {
                            // recvCount counts resends caused by mismatched ACKs. Values 0, 1 and
                            // 2 resend and increment, so the fourth wrong ACK in a row ends the
                            // send. The count is reset only by a matching ACK or by reaching this
                            // limit.
                            if (thread.manager.recvCount >= 3) {
                                thread.manager.recvCount = 0;
                                // Giving up still opens ackCondition, so a blocked sender returns.
                                // The ACK timer is cancelled, so no timeout follows for this send.
                                // The error then goes either to the downloader or to the ordinary
                                // error callback.
                                thread.manager.stopResolve(thread.manager);
                                BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv wrong ACK SendData Times too many!- stopResolve");
                                BluetoothLog.w("BluetoothCommManager", "send open 9");
                                thread.manager.ackCondition.open();
                                if (thread.manager.ackTimeoutTimer != null) {
                                    thread.manager.ackTimeoutTimer.cancel();
                                    thread.manager.ackTimeoutTimer = null;
                                }
                                if (thread.manager.downloading) {
                                    thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                    thread.manager.downloadCondition.open();
                                    BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--1");
                                    (new DownloadErrorNotifier8(this)).start();
                                } else {
                                    // Outside a download, discovering is cleared before the error
                                    // is reported. With it cleared, the master-slave receive
                                    // branch delivers no data for this exchange.
                                    if (thread.manager.discovering)
                                        thread.manager.clearDiscovering(thread.manager, false);
                                    (new SendStateUnknownErrorThread(this)).start();
                                }
                            } else {
                                BluetoothLog.e("BluetoothCommManager", "received wrong ACK, resend data");
                                // Resend rule used throughout this class: step the shared counter
                                // back by 8 to the number of the unacknowledged frame, send
                                // pendingData again, then restore the counter. For example, a
                                // counter of 20 resends frame 12 and returns to 20.
                                int savedFrameNumber = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                                BluetoothLog.e("BluetoothCommManager", (new StringBuilder("resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                                // The old ACK timer is cancelled before a new one is scheduled, so
                                // only one WaitAckTimeoutTask is pending at a time. The new timer
                                // is armed before sendFrame, so its timeout covers the whole
                                // resend.
                                if (thread.manager.ackTimeoutTimer != null) {
                                    thread.manager.ackTimeoutTimer.cancel();
                                    thread.manager.ackTimeoutTimer = null;
                                }
                                thread.manager.ackTimeoutTimer = new Timer();
                                thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                                thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                                FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                                thread.manager.recvCount++;
                            }
                        }
                    } else if (recvCommData.getType() == 78) {//NAK
                        // A NAK (type 78) asks for the frame again. nakCount has the same limit as
                        // recvCount, three resends, but the timeout branch further down also
                        // increments it, so NAKs and timeouts share one budget.
                        if (thread.manager.nakCount >= 3) {
                            thread.manager.nakCount = 0;
                            thread.manager.stopResolve(thread.manager);
                            BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv NAK SendData Times too many!- stopResolve");
                            BluetoothLog.w("BluetoothCommManager", "send open 3");
                            thread.manager.ackCondition.open();
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            // Unlike the wrong-ACK give-up, this path also cancels the heartbeat
                            // timer and drops the manager's reference to it through
                            // clearHeartbeatTimer.
                            if (thread.manager.heartbeatTimer != null) {
                                thread.manager.heartbeatTimer.cancel();
                                thread.manager.clearHeartbeatTimer(thread.manager, null);
                            }
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                thread.manager.downloadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--2");
                                (new DownloadErrorMinus8Thread(this)).start();
                            } else {
                                if (thread.manager.discovering)
                                    thread.manager.clearDiscovering(thread.manager, false);
                                (new SendStateUnknownAltErrorThread(this)).start();
                            }
                        } else {
                            BluetoothLog.e("BluetoothCommManager", "received NAK, resend data");
                            int savedFrameNumber = FrameUtil.getSendFrameNumber();
                            FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                            BluetoothLog.e("BluetoothCommManager", (new StringBuilder("resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            thread.manager.ackTimeoutTimer = new Timer();
                            thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                            thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                            FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                            // Incremented only after the frame has been sent, so the count
                            // reflects resends actually made.
                            thread.manager.nakCount++;
                        }
                    } else if (recvCommData.getType() == 68 || recvCommData.getType() == 77) {
                        // Data (68) and message (77) frames received while our own frame is
                        // unacknowledged are never delivered. A data frame whose number equals
                        // maxBufferSize, the last one delivered, is acknowledged again with the
                        // stored maxFrameSize plus one.
                        BluetoothLog.w("BluetoothCommManager", "received data or message in sending state");
                        if (recvCommData.getType() == 68 && thread.manager.maxBufferSize == recvCommData.getFrameNum()) {
                            recvCommData = new CommData((byte) 65, null);
                            int savedFrameNumber = FrameUtil.getSendFrameNumber();
                            FrameUtil.setSendFrameNumber((short)(thread.manager.maxFrameSize + 1));
                            thread.manager.sendFrame(thread.manager, recvCommData);
                            FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                        }
                    } else if (recvCommData.getType() == 80)
                        BluetoothLog.w("BluetoothCommManager", "receive paramater fram in sending state,abandon");
                    else
                        BluetoothLog.w("BluetoothCommManager", "unknoe commond,abandon...");
                    // Every sub-branch of state 3 except the duplex data path ends here. That path
                    // released the lock itself before breaking.
                    thread.manager.connectLock.unlock();
                    break;
                // State 4: a reply is expected. maxFrameSize is overwritten with the incoming
                // number before the type is examined, so dropped ACK, NAK and parameter frames
                // update it as well.
                case 4:
                    if (recvCommData == null)
                        BluetoothLog.w("BluetoothCommManager", "recvCommData==null in ctrl thread");
                    if (recvCommData.getData() == null)
                        BluetoothLog.w("BluetoothCommManager", "recvCommData.getData()==null in ctrl thread");
                    BluetoothLog.w("BluetoothCommManager", "SUCCESS STATE_RECVING");
                    thread.manager.maxFrameSize = recvCommData.getFrameNum();
                    BluetoothLog.w("BluetoothCommManager", (new StringBuilder("SUCCESS STATE_RECVING,FrameNum= ")).append(thread.manager.maxFrameSize).toString());
                    // ACK, NAK and parameter frames carry nothing for the caller in this state. If
                    // a reconnect was in progress, the reconnecting flag is cleared and the state
                    // falls back to 2, which the logs call the connected state.
                    if (recvCommData.getType() == 65 || recvCommData.getType() == 78 || recvCommData.getType() == 80) {
                        BluetoothLog.w("BluetoothCommManager", "COMMAND/NAK/PARAMATER ABANDON");
                        if (thread.manager.reconnecting) {
                            BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--1");
                            thread.manager.clearReconnecting(thread.manager, false);
                            thread.manager.setConnectResult(thread.manager, 2);
                        }
                        thread.manager.connectLock.unlock();
                        break;
                    }
                    if (recvCommData.getType() == 68) {
                        if (thread.manager.reconnecting) {
                            BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--2");
                            thread.manager.clearReconnecting(thread.manager, false);
                        }
                        // The loop fills both the local copy and, during a download,
                        // downloadBuffer at the same indexes. downloadBuffer must therefore hold
                        // at least as many bytes as any received payload.
                        byte receivedBytes[] = new byte[recvCommData.getData().size()];
                        for (int l = 0; l < recvCommData.getData().size(); l++) {
                            receivedBytes[l] = ((Byte) recvCommData.getData().get(l)).byteValue();
                            if (thread.manager.downloading)
                                thread.manager.downloadBuffer[l] = ((Byte) recvCommData.getData().get(l)).byteValue();
                        }

                        // Same ACK rule as the duplex branch: the received number plus one, with
                        // the counter restored afterwards. The ACK is sent before the repeat
                        // check, so duplicates are acknowledged too.
                        recvCommData = new CommData((byte) 65, null);
                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                        FrameUtil.setSendFrameNumber((short) (thread.manager.maxFrameSize + 1));
                        thread.manager.sendFrame(thread.manager, recvCommData);
                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                        // A repeat of the last delivered frame is acknowledged but not delivered.
                        // stopResolve still runs, and the method returns without the delivery
                        // steps below.
                        if (thread.manager.maxFrameSize == thread.manager.maxBufferSize) {
                            BluetoothLog.w("BluetoothCommManager", "received same fram,but we have received it last time,abandon it now");
                            thread.manager.stopResolve(thread.manager);
                            thread.manager.connectLock.unlock();
                            return;
                        }
                        // For a new frame, the number is recorded first, then stopResolve runs and
                        // the heartbeat timer is cancelled, all before the lock is released. The
                        // callbacks below therefore start with no heartbeat timer running for this
                        // exchange.
                        thread.manager.maxBufferSize = thread.manager.maxFrameSize;
                        thread.manager.stopResolve(thread.manager);
                        if (thread.manager.heartbeatTimer != null) {
                            thread.manager.heartbeatTimer.cancel();
                            thread.manager.clearHeartbeatTimer(thread.manager, null);
                        }
                        thread.manager.connectLock.unlock();
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("downloadFlag=")).append(thread.manager.downloading).append(",commMode=").append(thread.manager.communicationMode).toString());
                        // A download takes the payload through downloadBuffer. ackCount is set to
                        // the byte count, for example 256 for a 256-byte frame, and the downloader
                        // is woken with DOWNLOAD_RECEIVE. The connect result is not changed here.
                        if (thread.manager.downloading) {
                            thread.manager.ackCount = receivedBytes.length;
                            thread.manager.downloadState = DownloadState.DOWNLOAD_RECEIVE;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--3");
                            return;
                        }
                        // In master-slave mode (communicationMode 0), data is delivered only while
                        // discovering is set, and clearing it first means one exchange yields one
                        // data callback. In duplex mode every new data frame is delivered.
                        if (thread.manager.communicationMode == 0) {
                            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("CtrlThead:commMode=MODE_MASTERSLAVE,isExchanging=")).append(thread.manager.discovering).toString());
                            if (thread.manager.discovering) {
                                thread.manager.clearDiscovering(thread.manager, false);
                                (new ReceiveDataThread(this, receivedBytes)).start();
                            }
                        } else if (thread.manager.communicationMode == 1) {
                            BluetoothLog.w("BluetoothCommManager", "CtrlThead:commMode=MODE_DUPLEX");
                            (new ReceiveDataAltThread(this, receivedBytes)).start();
                            return;
                        }
                    } else if (recvCommData.getType() == 77) {
                        // Message frames (type 77) end a download with an error. Otherwise the
                        // payload goes to a progress callback: in master-slave mode only while
                        // discovering is set, and without clearing it, so several messages can be
                        // reported within one exchange.
                        if (thread.manager.reconnecting) {
                            BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--3");
                            thread.manager.clearReconnecting(thread.manager, false);
                        }
                        byte receivedBytes[] = new byte[recvCommData.getData().size()];
                        for (int i = 0; i < recvCommData.getData().size(); i++)
                            receivedBytes[i] = ((Byte) recvCommData.getData().get(i)).byteValue();
                        if (thread.manager.downloading) {
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            if (thread.manager.heartbeatTimer != null) {
                                thread.manager.heartbeatTimer.cancel();
                                thread.manager.clearHeartbeatTimer(thread.manager, null);
                            }
                            thread.manager.stopResolve(thread.manager);
                            thread.manager.connectLock.unlock();
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--333");
                            (new DownloadErrorMinus9Thread(this)).start();
                            return;
                        }
                        thread.manager.connectLock.unlock();
                        if (thread.manager.communicationMode == 0) {
                            if (thread.manager.discovering)
                                (new ProgressCallbackThread(this, receivedBytes)).start();
                            return;
                        }
                        if (thread.manager.communicationMode == 1) {
                            (new ProgressUpdateThread(this, receivedBytes)).start();
                            return;
                        }
                    } else {
                        // Any other frame type in state 4 ends the exchange with an error. Both
                        // timers stop, stopResolve runs and the lock is released before the error
                        // is reported.
                        if (thread.manager.reconnecting) {
                            BluetoothLog.w("BluetoothCommManager", "lastStateIsConnected=true,set it false--4");
                            thread.manager.clearReconnecting(thread.manager, false);
                        }
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        if (thread.manager.heartbeatTimer != null) {
                            thread.manager.heartbeatTimer.cancel();
                            thread.manager.clearHeartbeatTimer(thread.manager, null);
                        }
                        thread.manager.stopResolve(thread.manager);
                        thread.manager.connectLock.unlock();
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--4");
                            (new DownloadError10ReportThread(this)).start();
                        } else {
                            if (thread.manager.discovering)
                                thread.manager.clearDiscovering(thread.manager, false);
                            (new StateErrorThread(this)).start();
                        }
                    }
                    break;
                // State 5: a cancel frame (type 67) was sent, and a reply of the same type
                // confirms it.
                case 5:
                    if (recvCommData.getType() == 67) {
                        BluetoothLog.e("BluetoothCommManager", "cancel success!");
                        thread.manager.stopResolve(thread.manager);
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.connectLock.unlock();
                        // CancelSuccessThread is started on both the download path and the
                        // ordinary path. A download additionally gets DOWNLOAD_ERROR, since its
                        // transfer did not complete.
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--5");
                            (new CancelSuccessThread(this)).start();
                            return;
                        }
                        (new CancelSuccessThread(this)).start();
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "cancell failed!");
                        // retryCount2 is shared with the cancel path in the error branch. Once it
                        // passes 2 the cancel is abandoned. Otherwise ackTimeout is reset to
                        // 1000 ms and the cancel frame is resent at once, with no delay, under a
                        // fresh ACK timer. connectLock stays held until it is sent.
                        thread.manager.retryCount2++;
                        if (thread.manager.retryCount2 > 2) {
                            thread.manager.stopResolve(thread.manager);
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            thread.manager.connectLock.unlock();
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                thread.manager.downloadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--6");
                                (new DownloadError11Thread(this)).start();
                                return;
                            }
                            (new CancelFailedThread(this)).start();
                            return;
                        }
                        thread.manager.resetAckTimeout(thread.manager, 1000L);
                        recvCommData = new CommData((byte) 67, null);
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.ackTimeoutTimer = new Timer();
                        thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                        thread.manager.sendFrame(thread.manager, recvCommData);
                        thread.manager.connectLock.unlock();
                    }
                    break;
                // State 6: a shutdown frame (type 83) was sent. A reply of the same type opens
                // closeAckSignal for whoever waits on the close.
                case 6:
                    if (recvCommData.getType() == 83) {
                        BluetoothLog.e("BluetoothCommManager", "shutdown success!");
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.connectLock.unlock();
                        // The lock is released before closeAckSignal is opened, so a woken closer
                        // finds connectLock free.
                        thread.manager.closeAckSignal.open();
                    } else {
                        BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                        // retryCount3 allows two resends. At 1 and 2 a new type 83 frame is sent
                        // under a 1000 ms ACK timeout. At 3 retrying stops, and closeAckSignal is
                        // opened anyway so the closer is not left waiting.
                        thread.manager.retryCount3++;
                        if (thread.manager.retryCount3 > 2) {
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            thread.manager.connectLock.unlock();
                            thread.manager.closeAckSignal.open();
                        } else {
                            thread.manager.resetAckTimeout(thread.manager, 1000L);
                            recvCommData = new CommData((byte) 83, null);
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            thread.manager.ackTimeoutTimer = new Timer();
                            thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                            thread.manager.sendFrame(thread.manager, recvCommData);
                            thread.manager.connectLock.unlock();
                        }
                    }
                    // Both outcomes of state 6 reach this check, so a download in progress during
                    // a shutdown ends as DOWNLOAD_ERROR either way.
                    if (thread.manager.downloading) {
                        thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                        thread.manager.downloadCondition.open();
                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--7");
                    }
                    break;
            }
        } else if (msg.arg1 == 20) {
            // arg1 20: the link dropped, as the log reads it. The switch copies the current state
            // into bondState, and the code after the switch uses bondState to choose between
            // reconnecting and closing.
            BluetoothLog.e("BluetoothCommManager", (new StringBuilder("ctrl thread--disconnect,deviceState=")).append(thread.manager.getConnectResult(thread.manager)).toString());
            Looper looper;
            // recvLock is held through the whole disconnect handling, the reconnect attempt
            // included. Other code synchronized on recvLock cannot run until the reconnect has
            // finished or failed.
            synchronized (thread.manager.recvLock) {
                switch (thread.manager.getConnectResult(thread.manager)) {
                    // States 0 and 1 need no teardown. State 1 clears setupSucceeded and opens
                    // connectCondition, so a caller waiting on the connection attempt returns.
                    case 0:
                        thread.manager.bondState = 0;
                        thread.manager.connectLock.unlock();
                        break;
                    case 1:
                        thread.manager.setupSucceeded = false;
                        thread.manager.connectLock.unlock();
                        thread.manager.connectCondition.open();
                        thread.manager.bondState = 1;
                        break;
                    case 2:
                        // connected2 false means the device was already closed. The branch then
                        // only releases the lock, and bondState keeps whatever value it had, which
                        // the code after the switch still acts on.
                        if (!thread.manager.connected2) {
                            BluetoothLog.e("BluetoothCommManager", "already closed device");
                            thread.manager.connectLock.unlock();
                            break;
                        }
                        // Teardown order for states 2 to 5: cancel the setup and read workers,
                        // drop the static and manager references to the control path, quit the
                        // download looper, cancel the ACK timer, and finally quit this handler's
                        // own looper.
                        if (thread.manager.setupThread != null) {
                            thread.manager.setupThread.cancel3();
                            thread.manager.clearSetupThread(thread.manager, null);
                        }
                        if (thread.manager.readState != null) {
                            thread.manager.readState.cancel2();
                            thread.manager.readState = null;
                        }
                        // ctrlHandler is a static field of BluetoothManager, so clearing it is
                        // visible to every user of that class, not only to this manager.
                        BluetoothManager.ctrlHandler = null;
                        thread.manager.clearCtrlThread(thread.manager, null);
                        if (thread.manager.downloadHandler != null) {
                            thread.manager.downloadHandler.removeMessages(0);
                            thread.manager.downloadHandler.getLooper().quit();
                            thread.manager.downloadHandler = null;
                            thread.manager.clearUnpackThread(thread.manager, null);
                        }
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        // Quitting the Looper does not interrupt this call. The rest of
                        // handleMessage, including any reconnect below, still runs; the looper
                        // simply dispatches nothing afterwards.
                        looper = getLooper();
                        looper.quit();
                        thread.manager.bondState = 2;
                        thread.manager.connectLock.unlock();
                        break;
                    case 3:
                        if (!thread.manager.connected2) {
                            BluetoothLog.e("BluetoothCommManager", "already closed device");
                            thread.manager.connectLock.unlock();
                            break;
                        }
                        if (thread.manager.setupThread != null) {
                            thread.manager.setupThread.cancel3();
                            thread.manager.clearSetupThread(thread.manager, null);
                        }
                        if (thread.manager.readState != null) {
                            thread.manager.readState.cancel2();
                            thread.manager.readState = null;
                        }
                        BluetoothManager.ctrlHandler = null;
                        thread.manager.clearCtrlThread(thread.manager, null);
                        if (thread.manager.downloadHandler != null) {
                            thread.manager.downloadHandler.removeMessages(0);
                            thread.manager.downloadHandler.getLooper().quit();
                            thread.manager.downloadHandler = null;
                            thread.manager.clearUnpackThread(thread.manager, null);
                        }
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        // Only state 3 also opens ackCondition, releasing a sender still blocked
                        // on the ACK for the frame that was in flight.
                        BluetoothLog.w("BluetoothCommManager", "send open 7");
                        thread.manager.ackCondition.open();
                        looper = getLooper();
                        looper.quit();
                        thread.manager.connectLock.unlock();
                        thread.manager.bondState = 3;
                        break;
                    case 4:
                        if (!thread.manager.connected2) {
                            BluetoothLog.e("BluetoothCommManager", "already closed device");
                            thread.manager.connectLock.unlock();
                            break;
                        }
                        if (thread.manager.setupThread != null) {
                            thread.manager.setupThread.cancel3();
                            thread.manager.clearSetupThread(thread.manager, null);
                        }
                        if (thread.manager.readState != null) {
                            thread.manager.readState.cancel2();
                            thread.manager.readState = null;
                        }
                        BluetoothManager.ctrlHandler = null;
                        thread.manager.clearCtrlThread(thread.manager, null);
                        if (thread.manager.downloadHandler != null) {
                            thread.manager.downloadHandler.removeMessages(0);
                            thread.manager.downloadHandler.getLooper().quit();
                            thread.manager.downloadHandler = null;
                            thread.manager.clearUnpackThread(thread.manager, null);
                        }
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        looper = getLooper();
                        looper.quit();
                        thread.manager.connectLock.unlock();
                        thread.manager.bondState = 4;
                        break;
                    case 5:
                        if (!thread.manager.connected2) {
                            BluetoothLog.e("BluetoothCommManager", "already closed device");
                            thread.manager.connectLock.unlock();
                            break;
                        }
                        if (thread.manager.setupThread != null) {
                            thread.manager.setupThread.cancel3();
                            thread.manager.clearSetupThread(thread.manager, null);
                        }
                        if (thread.manager.readState != null) {
                            thread.manager.readState.cancel2();
                            thread.manager.readState = null;
                        }
                        BluetoothManager.ctrlHandler = null;
                        thread.manager.clearCtrlThread(thread.manager, null);
                        if (thread.manager.downloadHandler != null) {
                            thread.manager.downloadHandler.removeMessages(0);
                            thread.manager.downloadHandler.getLooper().quit();
                            thread.manager.downloadHandler = null;
                            thread.manager.clearUnpackThread(thread.manager, null);
                        }
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        looper = getLooper();
                        looper.quit();
                        thread.manager.connectLock.unlock();
                        thread.manager.bondState = 5;
                        break;
                    // State 6 was a shutdown in progress. The disconnect is treated as its end, so
                    // closeAckSignal is opened without the rest of the teardown.
                    case 6:
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.connectLock.unlock();
                        thread.manager.closeAckSignal.open();
                        thread.manager.bondState = 6;
                        break;
                    default:
                        break;
                }
                // Master-slave mode tries to reconnect after a drop in state 3 or 4; duplex mode,
                // below, only after a drop in state 3. Other states report the disconnect and then
                // call closeResource.
                if (thread.manager.communicationMode == 0) {
                    BluetoothLog.w("BluetoothCommManager", (new StringBuilder("MODE_MASTERSLAVE--mDeviceState_temp =")).append(thread.manager.bondState).toString());
                    if (thread.manager.bondState == 3 || thread.manager.bondState == 4) {
                        // The state from before the drop is saved so setConnectResult can write it
                        // back once reconnectDevice succeeds, letting the interrupted exchange
                        // continue where it was.
                        int previousState = thread.manager.bondState;
                        thread.manager.closeResourceForReconnect();
                        // A negative return from reconnectDevice means failure. Timers are
                        // stopped, and the failure goes either to the downloader or to a
                        // mode-specific callback thread; each path returns at once.
                        if (thread.manager.reconnectDevice(thread.manager, thread.manager.deviceAddress) < 0) {
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            if (thread.manager.heartbeatTimer != null) {
                                thread.manager.heartbeatTimer.cancel();
                                thread.manager.clearHeartbeatTimer(thread.manager, null);
                            }
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                thread.manager.downloadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--mDownLoadCondition open--8");
                                (new DownloadErrorMinus100HolderThread(this)).start();
                                return;
                            }
                            if (thread.manager.communicationMode == 0) {
                                if (thread.manager.discovering)
                                    thread.manager.clearDiscovering(thread.manager, false);
                                (new MasterSlaveReconnectFailedThread(this)).start();
                                return;
                            }
                            if (thread.manager.communicationMode == 1) {
                                (new DuplexReconnectFailedThread(this)).start();
                                return;
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--not send data again--");
                            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("MODE_MASTERSLAVE--reconnect successful-set DeviceState to before reconnect,DeviceState=")).append(previousState).toString());
                            thread.manager.setConnectResult(thread.manager, previousState);
                            // Only an interrupted send is resent, using the same back-by-8 counter
                            // rule as the other resends. pairRequested is set so the timeout
                            // branch treats the next error as following a reconnect. An
                            // interrupted receive gets state 4 back and sends nothing.
                            if (previousState == 3) {
                                if (thread.manager.pendingData == null)
                                    BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--1");
                                else
                                    try {
                                        // The returned number is discarded. The call sits inside
                                        // the try, whose NullPointerException handler logs and
                                        // skips the resend.
                                        thread.manager.pendingData.getFrameNum();
                                        thread.manager.setConnectResult(thread.manager, 3);
                                        BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--timeout, resend data");
                                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                                        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("MODE_MASTERSLAVE--reconnect successful--resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                                        if (thread.manager.ackTimeoutTimer != null) {
                                            thread.manager.ackTimeoutTimer.cancel();
                                            thread.manager.ackTimeoutTimer = null;
                                        }
                                        thread.manager.ackTimeoutTimer = new Timer();
                                        thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                                        thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                                        thread.manager.pairRequested = true;
                                    }
                                    catch (NullPointerException e) {
                                        BluetoothLog.e("BluetoothCommManager", "MODE_MASTERSLAVE--reconnect successful--commdata==null--2");
                                    }
                            }
                        }
                    } else {
                        // No reconnect for this state: the disconnect is reported on a callback
                        // thread first, and closeResource then releases the connection.
                        if (thread.manager.communicationMode == 0) {
                            if (thread.manager.discovering)
                                thread.manager.clearDiscovering(thread.manager, false);
                            (new MasterSlaveDisconnectThread(this)).start();
                        } else if (thread.manager.communicationMode == 1)
                            (new DuplexDisconnectThread(this)).start();
                        thread.manager.closeResource();
                    }
                } else if (thread.manager.communicationMode == 1) {
                    BluetoothLog.w("BluetoothCommManager", (new StringBuilder("MODE_DUPLEX--mDeviceState_temp=")).append(thread.manager.bondState).toString());
                    // Duplex mode reconnects only when the drop interrupted a send (bondState 3).
                    // The rest of this branch mirrors the master-slave path, with its own callback
                    // threads.
                    if (thread.manager.bondState == 3) {
                        int previousState = thread.manager.bondState;
                        thread.manager.closeResourceForReconnect();
                        if (thread.manager.reconnectDevice(thread.manager, thread.manager.deviceAddress) < 0) {
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            if (thread.manager.heartbeatTimer != null) {
                                thread.manager.heartbeatTimer.cancel();
                                thread.manager.clearHeartbeatTimer(thread.manager, null);
                            }
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                thread.manager.downloadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--mDownLoadCondition open--8");
                                (new DuplexReconnectErrorThread(this)).start();
                                return;
                            }
                            if (thread.manager.communicationMode == 0) {
                                if (thread.manager.discovering)
                                    thread.manager.clearDiscovering(thread.manager, false);
                                (new MasterSlaveReconnectErrorThread(this)).start();
                                return;
                            }
                            if (thread.manager.communicationMode == 1) {
                                (new ChannelDisconnectedAltThread(this)).start();
                                return;
                            }
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--not send data again--");
                            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("MODE_DUPLEX--reconnect successful-set DeviceState to before reconnect,DeviceState=")).append(previousState).toString());
                            thread.manager.setConnectResult(thread.manager, previousState);
                            if (previousState == 3) {
                                if (thread.manager.pendingData == null)
                                    BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--1");
                                else
                                    try {
                                        thread.manager.pendingData.getFrameNum();
                                        thread.manager.setConnectResult(thread.manager, 3);
                                        BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--timeout, resend data");
                                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                                        FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                                        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("MODE_DUPLEX--reconnect successful--resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                                        if (thread.manager.ackTimeoutTimer != null) {
                                            thread.manager.ackTimeoutTimer.cancel();
                                            thread.manager.ackTimeoutTimer = null;
                                        }
                                        thread.manager.ackTimeoutTimer = new Timer();
                                        thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                                        thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                                        thread.manager.pairRequested = true;
                                    }
                                    catch (NullPointerException e) {
                                        BluetoothLog.e("BluetoothCommManager", "MODE_DUPLEX--reconnect successful--commdata==null--2");
                                    }
                            }
                        }
                    } else {
                        // As in master-slave mode, the drop is reported first and closeResource
                        // follows.
                        if (thread.manager.communicationMode == 0) {
                            if (thread.manager.discovering)
                                thread.manager.clearDiscovering(thread.manager, false);
                            (new MasterSlaveDisconnectNotifyThread(this)).start();
                        } else if (thread.manager.communicationMode == 1)
                            (new DuplexDisconnectNotifyThread(this)).start();
                        thread.manager.closeResource();
                    }
                }
            }
            // Returns straight from the disconnect path. The branches for states 0 to 6 already
            // released connectLock inside the switch.
            return;
        } else {

            // Any other arg1 is an error code. A ResultCode created with code 8 and a generic
            // message is given arg1 as its code, together with the description for that code, and
            // is handed to the error callback in state 4.
            ResultCode resultCode;
            (resultCode = new ResultCode(8,"Unknown Error, call closeResource and open device again.")).setCode(msg.arg1);
            resultCode.autoDespriction(msg.arg1);
            // Stays 0 unless arg1 is 7. Only the arg1 7 branches below use it, to number a NAK.
            int frameNumber = 0;
            // arg1 7 is a frame format error, per the log. The parser is set back to
            // FrameState.STX, both queues are emptied and the partial frame is replaced, keeping
            // its number for the NAK.
            if (msg.arg1 == 7) {
                BluetoothLog.e("BluetoothCommManager", (new StringBuilder("ctrlThead--FRAMEFORMAT ERROR,code=")).append(msg.arg1).toString());
                // connectLock is released while frameLock is held and is taken again afterwards,
                // so this thread never holds both locks at once.
                thread.manager.connectLock.unlock();
                synchronized (thread.manager.frameLock) {

                    thread.manager.frameState = FrameState.STX;
                    thread.manager.sendQueue.clear();
                    thread.manager.receiveQueue.clear();
                    // Read before currentFrame is replaced; after the replacement, the number of
                    // the broken frame is no longer available.
                    frameNumber = thread.manager.currentFrame.getFrameNumber();
                    BluetoothLog.e("BluetoothCommManager", (new StringBuilder("ctrlThead--FRAMEFORMAT ERROR,frameNum =")).append(frameNumber).toString());
                    thread.manager.currentFrame = new CommFrame();
                    thread.manager.resetFrameIndex(thread.manager, (byte)0);
                }
                thread.manager.connectLock.lock();
            }

            BluetoothLog.w("BluetoothCommManager", (new StringBuilder("DeviceState=")).append(thread.manager.getConnectResult(thread.manager)).toString());
            // States 0 and 1 ignore errors. States 2 and 4 may answer a format error with a NAK, 3
            // retries the send, and 5 and 6 retry the cancel or shutdown frame.
            switch (thread.manager.getConnectResult(thread.manager)) {
                case 0:
                    thread.manager.connectLock.unlock();
                    return;

                case 1:
                    thread.manager.connectLock.unlock();
                    return;

                case 2:
                    // In state 2, a format error is answered only when the cancelled flag, logged
                    // as lrcError, is set. A NAK numbered frameNumber plus one is sent and the
                    // flag is cleared; for example, broken frame 9 yields NAK 10. The state is
                    // left unchanged.
                    if (msg.arg1 == 7) {
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("STATE_CONNECTED--lrcError=")).append(thread.manager.cancelled).toString());
                        if (thread.manager.cancelled) {
                            BluetoothLog.w("BluetoothCommManager", "STATE_CONNECTED--LRC ERROR,send NAK");
                            recvCommData = new CommData((byte) 78, null);
                            int savedFrameNumber = FrameUtil.getSendFrameNumber();
                            FrameUtil.setSendFrameNumber((short) (frameNumber + 1));
                            thread.manager.sendFrame(thread.manager, recvCommData);
                            FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                            thread.manager.clearCancelled(thread.manager, false);
                        }
                        thread.manager.connectLock.unlock();
                        break;
                    }
                    // Any other error in state 2 cancels the ACK timer and, during a download,
                    // fails it with DOWNLOAD_ERROR. No callback thread is started.
                    if (thread.manager.ackTimeoutTimer != null) {
                        thread.manager.ackTimeoutTimer.cancel();
                        thread.manager.ackTimeoutTimer = null;
                    }
                    thread.manager.connectLock.unlock();
                    if (thread.manager.downloading) {
                        thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                        thread.manager.downloadCondition.open();
                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--9");
                    }
                    break;

                case 4:
                    // Same NAK rule as in state 2, and the connect result stays at 4.
                    if (msg.arg1 == 7) {
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("STATE_RECVING--lrcError=")).append(thread.manager.cancelled).toString());
                        if (thread.manager.cancelled) {
                            BluetoothLog.w("BluetoothCommManager", "STATE_RECVING--LRC ERROR,send NAK");
                            recvCommData = new CommData((byte) 78, null);
                            int savedFrameNumber = FrameUtil.getSendFrameNumber();
                            FrameUtil.setSendFrameNumber((short) (frameNumber + 1));
                            thread.manager.sendFrame(thread.manager, recvCommData);
                            FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                            thread.manager.clearCancelled(thread.manager, false);
                        }
                        thread.manager.connectLock.unlock();
                        break;
                    }
                    // Other errors end the receive: stopResolve runs, both timers are cancelled
                    // and the lock is released before anyone is notified.
                    thread.manager.stopResolve(thread.manager);
                    if (thread.manager.ackTimeoutTimer != null) {
                        thread.manager.ackTimeoutTimer.cancel();
                        thread.manager.ackTimeoutTimer = null;
                    }
                    if (thread.manager.heartbeatTimer != null) {
                        thread.manager.heartbeatTimer.cancel();
                        thread.manager.clearHeartbeatTimer(thread.manager, null);
                    }
                    thread.manager.connectLock.unlock();
                    // arg1 14 is the receive timeout, per its log. A download gets
                    // DOWNLOAD_TIMEOUT rather than DOWNLOAD_ERROR. A master-slave exchange that is
                    // in progress is reported once, with discovering cleared first.
                    if (msg.arg1 == 14) {
                        BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_RECVING");
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_TIMEOUT;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--12");
                            break;
                        }
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("ctrlThead:timeout,commMode=")).append(thread.manager.communicationMode).append(",isExchanging=").append(thread.manager.discovering).toString());
                        if (thread.manager.communicationMode == 0 && thread.manager.discovering) {
                            thread.manager.clearDiscovering(thread.manager, false);
                            (new TimeoutNotifyThread(this)).start();
                        }
                        break;
                    }
                    if (thread.manager.downloading) {
                        thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                        thread.manager.downloadCondition.open();
                        BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--13");
                        (new DownloadErrorNotifier11(this)).start();
                        break;
                    }
                    if (thread.manager.discovering)
                        thread.manager.clearDiscovering(thread.manager, false);
                    // Result code 5 is not reported through ResultCodeErrorThread; every other
                    // code is.
                    if (resultCode.getCode() != 5)
                        (new ResultCodeErrorThread(this, resultCode)).start();
                    break;

                case 3:
                    // In state 3, a master-slave timeout is reported once, but execution then
                    // continues into the retry logic below, so a resend can still follow the
                    // report.
                    if (msg.arg1 == 14) {
                        BluetoothLog.w("BluetoothCommManager", "wait data timeout--state=STATE_SENDING");
                        if (!thread.manager.downloading && thread.manager.communicationMode == 0)
                            if (thread.manager.discovering) {
                                thread.manager.clearDiscovering(thread.manager, false);
                                (new TimeoutThread(this)).start();
                            }
                    }
                    // Retry ladder, traced per error: errors 1 to 3 resend with nakCount going to
                    // 3; error 4 reconnects, resends and sets pairRequested; error 5 resends once
                    // more with retryCount going to 1; error 6 tears the connection down. NAK
                    // replies also count toward nakCount.
                    if (thread.manager.nakCount < 3 && !thread.manager.pairRequested) {
                        BluetoothLog.e("BluetoothCommManager", "timeout, resend data");
                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                        FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.ackTimeoutTimer = new Timer();
                        thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                        thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                        thread.manager.nakCount++;
                    } else if (!thread.manager.pairRequested) {
                        thread.manager.nakCount = 0;
                        thread.manager.stopResolve(thread.manager);
                        BluetoothLog.w("BluetoothCommManager", "STATE_SEND - Recv timeout SendData Times too many!- stopResolve");
                        BluetoothLog.w("BluetoothCommManager", "send open 7");
                        thread.manager.ackCondition.open();
                        // The lock is released before reconnecting under recvLock, which the
                        // disconnect path also uses, so the two cannot overlap. The lock is taken
                        // again on each outcome, keeping the unlock at the end of this case
                        // balanced.
                        thread.manager.connectLock.unlock();
                        int reconnectResult = 0;
                        synchronized (thread.manager.recvLock) {
                            thread.manager.closeResourceForReconnect();
                            reconnectResult = thread.manager.reconnectDevice(thread.manager, thread.manager.deviceAddress);
                        }
                        if (reconnectResult < 0) {
                            thread.manager.connectLock.lock();
                            if (thread.manager.ackTimeoutTimer != null) {
                                thread.manager.ackTimeoutTimer.cancel();
                                thread.manager.ackTimeoutTimer = null;
                            }
                            if (thread.manager.heartbeatTimer != null) {
                                thread.manager.heartbeatTimer.cancel();
                                thread.manager.clearHeartbeatTimer(thread.manager, null);
                            }
                            if (thread.manager.downloading) {
                                thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                                thread.manager.downloadCondition.open();
                                BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--10");
                                (new DownloadErrorMinus10Thread(this)).start();
                            } else {
                                if (thread.manager.discovering)
                                    thread.manager.clearDiscovering(thread.manager, false);
                                (new DownloadErrorMinus11Thread(this)).start();
                            }
                        } else {
                            thread.manager.connectLock.lock();
                            // The resend after a reconnect happens only when connected2 shows the
                            // link is up. Otherwise the case ends with nakCount already 0 and
                            // pairRequested still false.
                            if (thread.manager.connected2) {
                                thread.manager.setConnectResult(thread.manager, 3);
                                BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
                                int savedFrameNumber = FrameUtil.getSendFrameNumber();
                                FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                                BluetoothLog.e("BluetoothCommManager", (new StringBuilder("reconnect successful--resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                                if (thread.manager.ackTimeoutTimer != null) {
                                    thread.manager.ackTimeoutTimer.cancel();
                                    thread.manager.ackTimeoutTimer = null;
                                }
                                thread.manager.ackTimeoutTimer = new Timer();
                                thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                                thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                                FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                                BluetoothLog.w("BluetoothCommManager", "set reconnected=true--1");
                                thread.manager.pairRequested = true;
                            }
                        }
                    } else if (thread.manager.retryCount > 0) {
                        // Final step of the ladder: state goes to 0, pairRequested is cleared,
                        // both timers stop, and the connect-broadcast thread quits. The
                        // connection-state receiver is unregistered before the failure is
                        // reported.
                        thread.manager.retryCount = 0;
                        thread.manager.stopResolve(thread.manager);
                        BluetoothLog.w("BluetoothCommManager", "STATE_SEND-reconnect--send reach max 2");
                        thread.manager.ackCondition.open();

                        thread.manager.setConnectResult(thread.manager, 0);
                        thread.manager.pairRequested = false;
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        if (thread.manager.heartbeatTimer != null) {
                            thread.manager.heartbeatTimer.cancel();
                            thread.manager.clearHeartbeatTimer(thread.manager, null);
                        }
                        // connectBroadcastThread may already be null; that case is only logged.
                        if (thread.manager.connectBroadcastThread != null) {
                            thread.manager.connectBroadcastThread.quit();
                            thread.manager.clearConnectBroadcastThread(thread.manager, null);
                        } else {
                            BluetoothLog.w("BluetoothCommManager", "broadcastThreadConnect=null");
                        }
                        BluetoothLog.w("BluetoothCommManager", (new StringBuilder("ctrlThread()--ConnectStateReceiverRegistered=")).append(BluetoothManager.connectReceiverRegistered).toString());

                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. That and any other exception are logged and
                        // swallowed, and the registered flag is cleared only when unregistering
                        // succeeds.
                        if (BluetoothManager.connectReceiverRegistered) {
                            try {

                                BluetoothManager.context2.unregisterReceiver(BluetoothManager.connectStateReceiver);
                                BluetoothManager.clearConnectReceiverRegistered(false);
                            } catch (IllegalArgumentException e) {
                                BluetoothLog.w("BluetoothCommManager", "Receiver not registered--14--");
                            } catch (Exception e) {
                                BluetoothLog.w("BluetoothCommManager", "--unknown Exception catched--60--");
                            }
                        }
                        BluetoothLog.e("BluetoothCommManager", "reconnect--send reach max 2, set STATE_DISCONNECT");
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--11");
                            (new DownloadError11ReportThread(this)).start();
                        } else {
                            if (thread.manager.discovering)
                                thread.manager.clearDiscovering(thread.manager, false);
                            (new ChannelDisconnectedThread(this)).start();
                        }
                        // closeResource runs with connectLock released. The lock is taken again
                        // only so the unlock after this if-chain stays balanced.
                        thread.manager.connectLock.unlock();
                        thread.manager.closeResource();
                        thread.manager.connectLock.lock();
                    } else {
                        // Reached when pairRequested is true and retryCount is 0: this is the one
                        // resend allowed after a reconnect. retryCount becomes 1, so the next
                        // error takes the teardown branch above.
                        BluetoothLog.e("BluetoothCommManager", "reconnect successful--timeout, resend data");
                        int savedFrameNumber = FrameUtil.getSendFrameNumber();
                        FrameUtil.setSendFrameNumber((short) (savedFrameNumber - 8));
                        BluetoothLog.e("BluetoothCommManager", (new StringBuilder("reconnect successful--resend data framNumber=")).append(FrameUtil.getSendFrameNumber()).toString());
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        thread.manager.ackTimeoutTimer = new Timer();
                        thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                        thread.manager.sendFrame(thread.manager, thread.manager.pendingData);
                        FrameUtil.setSendFrameNumber((short) savedFrameNumber);
                        thread.manager.retryCount++;
                    }
                    // Every path through state 3 arrives here holding connectLock, including the
                    // reconnect and teardown paths that released it and took it again.
                    thread.manager.connectLock.unlock();
                    break;

                case 5:
                    BluetoothLog.e("BluetoothCommManager", "cancel failed!");
                    thread.manager.retryCount2++;
                    // retryCount2 is shared with the cancel reply path above. Past 2 the cancel is
                    // abandoned. Otherwise ackTimeout is reset to 1000 ms and it is resent at
                    // once, with no delay, under a fresh ACK timer.
                    if (thread.manager.retryCount2 > 2) {
                        // Giving up here also cancels the heartbeat timer, which the reply path
                        // above does not. A download gets DOWNLOAD_ERROR and the same
                        // DownloadError11Thread that path starts.
                        thread.manager.stopResolve(thread.manager);
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        if (thread.manager.heartbeatTimer != null) {
                            thread.manager.heartbeatTimer.cancel();
                            thread.manager.clearHeartbeatTimer(thread.manager, null);
                        }
                        thread.manager.connectLock.unlock();
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--14");
                            (new DownloadError11Thread(this)).start();
                            break;
                        }
                        if (thread.manager.discovering)
                            thread.manager.clearDiscovering(thread.manager, false);
                        (new CancelFailedErrorThread(this)).start();
                        break;
                    }
                    thread.manager.resetAckTimeout(thread.manager, 1000L);
                    // The cancel retry builds a new type 67 frame rather than resending
                    // pendingData, and does not move the FrameUtil counter.
                    recvCommData = new CommData((byte) 67, null);
                    if (thread.manager.ackTimeoutTimer != null) {
                        thread.manager.ackTimeoutTimer.cancel();
                        thread.manager.ackTimeoutTimer = null;
                    }
                    thread.manager.ackTimeoutTimer = new Timer();
                    thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                    thread.manager.sendFrame(thread.manager, recvCommData);
                    thread.manager.connectLock.unlock();
                    break;

                // A pending shutdown that meets an error is retried like a wrong shutdown reply
                // and shares retryCount3. Giving up opens closeAckSignal and, unlike the cancel
                // path, starts no callback thread.
                case 6:
                    BluetoothLog.e("BluetoothCommManager", "shutdown failed!");
                    thread.manager.retryCount3++;
                    if (thread.manager.retryCount3 > 2) {
                        if (thread.manager.ackTimeoutTimer != null) {
                            thread.manager.ackTimeoutTimer.cancel();
                            thread.manager.ackTimeoutTimer = null;
                        }
                        if (thread.manager.heartbeatTimer != null) {
                            thread.manager.heartbeatTimer.cancel();
                            thread.manager.clearHeartbeatTimer(thread.manager, null);
                        }
                        thread.manager.connectLock.unlock();
                        thread.manager.closeAckSignal.open();
                        if (thread.manager.downloading) {
                            thread.manager.downloadState = DownloadState.DOWNLOAD_ERROR;
                            thread.manager.downloadCondition.open();
                            BluetoothLog.w("BluetoothCommManager", "mDownLoadCondition open--15");
                            break;
                        }
                        if (thread.manager.discovering)
                            thread.manager.clearDiscovering(thread.manager, false);
                        break;
                    }
                    // As with the cancel retry, a fresh type 83 frame is sent with the FrameUtil
                    // counter left untouched, unlike data resends.
                    thread.manager.resetAckTimeout(thread.manager, 1000L);
                    recvCommData = new CommData((byte) 83, null);
                    if (thread.manager.ackTimeoutTimer != null) {
                        thread.manager.ackTimeoutTimer.cancel();
                        thread.manager.ackTimeoutTimer = null;
                    }
                    thread.manager.ackTimeoutTimer = new Timer();
                    thread.manager.ackTimeoutTimer.schedule(new WaitAckTimeoutTask(thread.manager), thread.manager.ackTimeout);
                    thread.manager.sendFrame(thread.manager, recvCommData);
                    thread.manager.connectLock.unlock();
                    break;

                // A connect result outside 0 to 6 ends the error handling without further action.
                default:
                    break;
            }
        }
    }
}
