/*
 * Pairs a reader over Bluetooth in the background, using the audio jack as a side channel.
 * doInBackground first asks over audio for the reader's Bluetooth MAC and name, then scans until
 * BtDeviceSearchListener reports a device with both values. It then opens a Bluetooth channel to
 * that MAC, with this task as both the data callback and the passkey callback. A passkey from the
 * stack starts PairFromAudioThread, which reads passKey and reports the outcome itself; without
 * one, success is posted right after the open. A 512-byte echo test follows the open. Fields that
 * the listener and callbacks set are handed across threads through the two ConditionVariables.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.BluetoothManager.PasskeyCallBack;
import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class BtPairingTask extends AsyncTask implements PasskeyCallBack, CommunicationCallBack {
    /**
     * Placeholder values until the audio reply is parsed; the search listener compares each found
     * device against both.
     */
    String btMacAddress;
    String btName;
    /**
     * Set true by the search listener before it opens scanCondition, so the value is settled once
     * the wait here ends.
     */
    boolean deviceMatched;
    ConditionVariable scanCondition;
    /**
     * Stays 0 unless onPasskey runs; doInBackground uses 0 to decide whether to post success
     * itself.
     */
    int passKey;
    String remoteName;
    String passKeyText;
    private CommunicationManagerBase commManager;
    private ConditionVariable exchangeCondition;
    private List<Byte> testData;
    /**
     * Holds one of the PairState values; written from the Bluetooth callbacks and read by
     * runExchangeTest after exchangeCondition opens.
     */
    private int exchangeState;
    final RP450cDeviceManager deviceManager;

    /**
     * Stages of the echo test, kept in exchangeState.
     */
    static final class PairState {
        static final int IDLE = 0;
        static final int SEND_OK = 1;
        static final int RECEIVED = 2;
        static final int COMPARE_OK = 3;
        static final int COMPARE_FAIL = 4;
        static final int TIMEOUT = 5;
        static final int ERROR = 6;
    }

    BtPairingTask(RP450cDeviceManager manager) {
        this.commManager = null;
        this.btMacAddress = "02:00:00:00:00:00";
        this.btName = "M35-111111";
        this.deviceMatched = false;
        this.scanCondition = null;
        this.passKey = 0;
        this.remoteName = "";
        this.passKeyText = "";
        this.exchangeCondition = null;
        this.testData = new ArrayList();
        this.exchangeState = PairState.IDLE;
        this.deviceManager = manager;
    }

    /**
     * Stores the key for PairFromAudioThread, holds the calling thread for 3 s, then starts that
     * thread to confirm the key over the audio channel.
     */
    @Override
    public final void onPasskey(int passkey) {
        LogUtils.write(RP450cDeviceManager.TAG, "passKey=" + passkey);
        this.passKey = passkey;
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new PairFromAudioThread(this).start();
    }

    @Override
    public final void onSendOK() {
        LogUtils.write(RP450cDeviceManager.TAG, "onSendOK");
        this.exchangeState = PairState.SEND_OK;
    }

    @Override
    public final void onProgress(byte[] data) {
        LogUtils.write(RP450cDeviceManager.TAG, "onProgress");
    }

    /**
     * Passes only when at least 512 bytes arrive and the first 512 equal testData; any bytes
     * beyond 512 are ignored. The loop breaks at the first mismatch, so i reaches 512 only on a
     * full match.
     */
    @Override
    public final void onReceive(byte[] data) {
        int i;
        LogUtils.write(RP450cDeviceManager.TAG, "onReceive");

        this.exchangeState = PairState.RECEIVED;
        if (data.length < 512) {
            this.exchangeState = PairState.COMPARE_FAIL;
            LogUtils.write(RP450cDeviceManager.TAG, "onReceive--data.length<SEND_DATA_LEN");
            this.exchangeCondition.open();
            return;
        }
        for (i = 0; i < 512; i++) {
            if (data[i] != this.testData.get(i).byteValue()) {
                break;
            }
        }
        if (i == 512) {
            this.exchangeState = PairState.COMPARE_OK;
            LogUtils.write(RP450cDeviceManager.TAG, "onReceive--COMPARE_OK");
        } else {
            this.exchangeState = PairState.COMPARE_FAIL;
            LogUtils.write(RP450cDeviceManager.TAG, "onReceive--COMPARE_FAIL");
        }
        this.exchangeCondition.open();
    }

    @Override
    public final void onTimeout() {
        LogUtils.write(RP450cDeviceManager.TAG, "onTimeout");
        this.exchangeState = PairState.TIMEOUT;
        this.exchangeCondition.open();
    }

    @Override
    public final void onError(int i, String string) {
        LogUtils.write(RP450cDeviceManager.TAG, "onError," + "code=" + i + "," + "msg=" + string);
        this.exchangeState = PairState.ERROR;
        this.exchangeCondition.open();
    }

    /**
     * Returns 1 with no Bluetooth manager and 2 when no callback opens the condition within 5 s.
     * It returns 3 when the state reached is anything but COMPARE_OK, and 0 on a matching echo.
     */
    private int runExchangeTest() {
        byte nTestData;
        int result;
        if (this.commManager == null) {
            return 1;
        }
        // A fixed seed yields the same 512 test bytes on every run.
        Random random = new Random(256);
        this.testData.clear();
        int i = 0;
        while (i < 512) {
            // nextInt() % 256 lies in -255..255, and the byte cast keeps only the low 8 bits; for
            // example, -1 becomes 0xFF.
            nTestData = ((byte) (random.nextInt() % 256));
            this.testData.add(nTestData);
            i++;
        }
        this.exchangeState = PairState.IDLE;
        // Created before exchangeData, so a callback fired during or after the send has a
        // condition to open.
        this.exchangeCondition = new ConditionVariable();
        this.commManager.exchangeData(this.testData, 5000);

        if (!this.exchangeCondition.block(5000)) {
            LogUtils.write(RP450cDeviceManager.TAG, "exchangeData failed,timeout");
            result = 2;
        } else {
            this.exchangeCondition.close();
            if (this.exchangeState != PairState.COMPARE_OK) {
                result = 3;
            } else {
                LogUtils.write(RP450cDeviceManager.TAG, "exchangeData ok");
                result = 0;
            }
        }
        return result;
    }

    /**
     * From API 11 on, the task runs on the thread-pool executor instead of the default serial one,
     * so other AsyncTasks do not hold it up.
     */
    protected final void executeTask() {
        if (Build.VERSION.SDK_INT >= 11)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        else
            super.execute(new Void[0]);
    }

    /**
     * In hex mode, each byte is masked to 0..255 and written as unpadded lowercase hex plus a
     * space, after a "0x" prefix; for example, {0x0A, 0xFF} gives "0xa ff ". Otherwise the bytes
     * are decoded with the platform default charset.
     */
    public static String bytesToString(byte[] bytes, Boolean isHex) {
        StringBuilder stringBuffer = new StringBuilder();
        String fromCHARPOINT = "";
        int i = 0;
        if (isHex) {
            while (i < bytes.length) {
                stringBuffer.append(Integer.toHexString(bytes[i] & 255) + " ");
                ++i;
            }
            fromCHARPOINT = "0x" + new String(stringBuffer.toString());
        } else {
            fromCHARPOINT = new String(bytes, 0, bytes.length);
        }
        return fromCHARPOINT;
    }

    /**
     * Runs three stages, each gated on nFuncRst still being 0: the audio query, the Bluetooth scan
     * and the Bluetooth open. Codes 1 to 5 mark the failing step of the audio stage, and the scan
     * stage reuses 1 and 2.
     */
    @Override
    protected final Object doInBackground(Object[] args) {
        AudioChannel audioChannel = new AudioChannel(this);
        int iRet = audioChannel.open();
        int nFuncRst = 0;
        if (iRet != 0) {
            LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--audio open failed,ret=" + iRet);
            nFuncRst = 1;
        } else {
            LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--audio open successful!");
            audioChannel.clearBuffer();

            byte[] sendData = new byte[2];
            sendData[0] = '#';
            sendData[1] = '1';
            // Waits up to 10 s for the reply to the two-byte request.
            int ret = audioChannel.sendAndReceive(sendData, 10000);
            if (ret != 0) {
                LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--audio exchangeData failed,ret=" + ret);
                audioChannel.close();
                nFuncRst = 2;
            } else {
                LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--audio exchangeData successful!");
                ret = audioChannel.available();
                if (ret == 0) {
                    LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--no data receive");
                    audioChannel.close();
                    nFuncRst = 3;
                } else {
                    byte[] rcvData = audioChannel.read(ret);
                    LogUtils.write(RP450cDeviceManager.TAG, "rcvData=" + BtPairingTask.bytesToString(rcvData, true) + " = " + BtPairingTask.bytesToString(rcvData, false));

                    // The reply is read as a length byte, the MAC bytes, a name length byte and
                    // then the name bytes. For example, a 17-byte MAC and a 10-byte name give 29
                    // bytes, with the name length at index 18 and the name at indices 19 to 28.
                    ret = rcvData[0] & 255;
                    LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--macLen=" + ret);
                    // Ensures index macLen+1, which holds the name length byte, lies inside the
                    // reply; with macLen 17 the reply needs at least 19 bytes.
                    if (ret + 2 > rcvData.length) {
                        LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--macLen+2>rcvData.length");
                        audioChannel.close();
                        nFuncRst = 4;
                    } else {
                        byte[] macBuff = new byte[ret];
                        int rcvBufIndex = 1;
                        for (int i = 0; i < ret; i++) {
                            macBuff[i] = rcvData[rcvBufIndex];
                            rcvBufIndex++;
                        }

                        int nameLen = rcvData[ret + 1] & 255;
                        LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--macLen=" + ret);
                        // The name runs from index macLen+2 to macLen+1+nameLen, so it fits only
                        // when nameLen+1 ≤ length-macLen-1; in the 29-byte example, 11 ≤ 11
                        // passes.
                        if (nameLen + 1 > rcvData.length - ret - 1) {
                            LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable--nameLen+1>rcvData.length-macLen-1");
                            audioChannel.close();
                            nFuncRst = 5;
                        } else {
                            byte[] nameBuf = new byte[nameLen];
                            // Skips the length byte, the MAC and the name length byte.
                            rcvBufIndex = rcvData[0] + 1 + 1;
                            for (int i = 0; i < nameBuf.length; i++) {
                                nameBuf[i] = rcvData[rcvBufIndex];
                                rcvBufIndex++;
                            }
                            this.btMacAddress = new String(macBuff, 0, ret);
                            this.btName = new String(nameBuf, 0, nameBuf.length);
                            LogUtils.write(RP450cDeviceManager.TAG, "setBtVisable ok");
                            LogUtils.write(RP450cDeviceManager.TAG, "btNameStr=" + this.btName + ",btMacStr=" + this.btMacAddress);
                            audioChannel.close();
                        }
                    }
                }
            }
        }

        if (nFuncRst == 0) {
            //scan bt device
            BtDeviceSearchListener searchListener = new BtDeviceSearchListener(this);
            boolean originFixFlag = true;
            this.deviceMatched = false;
            this.scanCondition = new ConditionVariable();
            // A non-zero return is only logged; the wait below still runs and decides the outcome.
            int ret = CommunicationManagerBase.searchDevices(searchListener, false, originFixFlag, 20000, this.deviceManager.context);
            if (ret != 0) {
                LogUtils.write(RP450cDeviceManager.TAG, "scanDevice failed,ret=" + ret);
            }
            // No signal within 20 s gives 1, and a signal without a match (search completed) gives
            // 2.
            if (!this.scanCondition.block(20000)) {
                nFuncRst = 1;
            } else {
                this.scanCondition.close();
                if (deviceMatched) {
                    LogUtils.write(RP450cDeviceManager.TAG, "find right Device");
                    nFuncRst = 0;
                } else {
                    LogUtils.write(RP450cDeviceManager.TAG, "not find right Device");
                    nFuncRst = 2;
                }
            }
        }

        // The passkey callback is registered before the open, so a passkey request raised while
        // pairing reaches onPasskey.
        if (nFuncRst == 0) {
            //open bt device channel
            BluetoothManager.setPasskeyCallback(this);
            this.commManager = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.BLUETOOTH, this.deviceManager.context);
            int openResult = 0;
            long dwBegin = 0;
            if (this.commManager != null) {
                dwBegin = System.currentTimeMillis();
                int openRet = this.commManager.openDevice(this.btMacAddress, this, CommunicationMode.MODE_DUPLEX);
                if (0 == openRet) {
                    LogUtils.write(RP450cDeviceManager.TAG, "openTime=" + (System.currentTimeMillis() - dwBegin));
                    // If no passkey has been stored by the time the open returns, success is
                    // posted here; otherwise PairFromAudioThread posts the outcome after the user
                    // answers.
                    if (this.passKey == 0) {
                        this.deviceManager.postPairingSuccess();
                    }
                    openResult = 0;
                } else {
                    LogUtils.write(RP450cDeviceManager.TAG, "openTime=" + (System.currentTimeMillis() - dwBegin));
                    openResult = 1;
                }
            } else {
                openResult = 2;
            }
            if (openResult == 0) {
                runExchangeTest();
                if (this.commManager != null) {
                    // The Bluetooth channel is closed after the echo test, whatever its result.
                    this.commManager.closeResource();
                }
            }
        } else {
            // Reached only when the audio stage or the scan stage failed; pairingLock is cleared
            // here, as PairFromAudioThread does when it finishes.
            this.deviceManager.postPairingFailure();
            this.deviceManager.pairingLock = null;
        }
        return null;
    }

}
