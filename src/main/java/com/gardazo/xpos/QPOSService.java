/*
 * Drives a card terminal over the audio jack or Bluetooth, chosen once in the constructor.
 * Commands run on the handler that QposLooperThread publishes: runCommand posts a code, and the
 * matching method hands the shared channel and the parameter fields to one helper, then clears the
 * running flag. Helpers report back through the on... notifiers, each posting to the main looper,
 * so listener methods run on the main thread. Parameter fields are set by the caller before a
 * command is posted and read later on the handler thread.
 */
package com.gardazo.xpos;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Hub of the terminal SDK. Commands run on the QposLooperThread's handler, each through its helper and
 * the channel; results reach the listener on the main thread through the notifier Runnables.
 */
class QPOSService {

    enum Error {
        UNKNOWN,
        TIMEOUT,
        DEVICE_BUSY,
        INPUT_INVALID_FORMAT
    }

    enum Display {
        PROCESSING,
        REMOVE_CARD
    }

    enum TransactionResult {
        APPROVED,
        DECLINED,
        CANCEL
    }

    enum DoTradeResult {
        ICC,
        MCR
    }

    enum EmvOption {
        START,
        START_WITH_FORCE_ONLINE
    }

    enum DoTradeMode {
        CHECK_CARD_NO_IPNUT_PIN
    }

    enum UpdateInformationResult {
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        UPDATE_PACKET_VEFIRY_ERROR,
        UPDATE_PACKET_LEN_ERROR
    }

    /**
     * The listener field must be set before any command runs; the anonymous notifiers dereference
     * it with no null check.
     */
    interface QPOSServiceListener {
        void onDoTradeResult(DoTradeResult result, Hashtable decodeData);

        void onError(Error error);

        void onQposIdResult(Hashtable posId);

        void onQposInfoResult(Hashtable posInfo);

        void onRequestBatchData(String tlv);

        void onRequestDisplay(Display display);

        void onRequestFinalConfirm();

        void onRequestIsServerConnected();

        void onRequestNoQposDetected();

        void onRequestOnlineProcess(String tlv);

        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onRequestSelectEmvApp(ArrayList appList);

        void onRequestSetAmount();

        void onRequestTime();

        void onRequestTransactionLog(String tlv);

        void onRequestTransactionResult(TransactionResult result);

        void onRequestWaitingUser();

        void onReturnApduResult(boolean isSuccess, String apdu, int apduLen);

        void onReturnGetPinResult(Hashtable result);

        void onReturnPowerOffIccResult(boolean isSuccess);

        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen);

        void onReturnReversalData(String tlv);

        void onReturnSignatureResult(byte[] bmp);

        void onUpdatePosFirmwareResult(UpdateInformationResult result);
    }

    QPOSServiceListener listener;
    /**
     * Volatile because QposLooperThread assigns it on its own thread while the constructor spins
     * on it; without volatile that loop need not see the assignment.
     */
    volatile Handler handler;
    /**
     * Written by openChannel: CONNECTING during attempts, then CONNECTED or ERROR.
     */
    volatile DeviceState deviceState;
    volatile BusyState busyState = BusyState.IDLE;
    Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CommunicationChannel channel;
    private boolean connected = false;
    private boolean commandRunning = false;
    private int commandCode = 0;
    /**
     * Set elsewhere, consumed once by doTask.
     */
    private CommandFrame pendingCommand = null;

    /**
     * Each helper holds this service and reports through its notifiers.
     */
    private final AmountWaiter amountWaiter = new AmountWaiter(this);
    private final CardTradeCommands cardTradeCommands = new CardTradeCommands(this);
    private final DeviceInfoCommands deviceInfoCommands = new DeviceInfoCommands(this);
    private final IccCommands iccCommands = new IccCommands(this);
    private final EmvTransactionFlow emvTransactionFlow = new EmvTransactionFlow(this);
    private final FirmwareUpdater firmwareUpdater = new FirmwareUpdater(this);
    private final SignatureImage signatureImage = new SignatureImage(this);

    // what the trade, EMV, PIN, APDU and firmware commands send
    DoTradeMode doTradeMode = null;
    EmvOption emvOption = EmvOption.START;
    int tradeTimeout = 60;
    String keyIndex = "";
    String randomKey = "";
    int macType = 0;
    String macData = "";
    String amount = "";
    String password = "";
    String emvFlag = "00";
    String cardNo = "";
    String countryCode = "";
    /**
     * -1 means no EMV application chosen; isEmvAppSelected tests for 0 or more, and
     * endEmvTransaction resets it to -1.
     */
    int selectedEmvAppIndex = -1;
    String onlinePin = "";
    String apdu = "";
    byte[] firmware = new byte[0];

    /**
     * A Bluetooth address selects the Bluetooth channel; none selects the audio jack, whose plug
     * broadcasts QposStateReceiver follows.
     */
    QPOSService(Context context, String bluetoothAddress) {
        this.context = context;
        // Null and the empty string both select the audio jack.
        if (bluetoothAddress == null || "".equals(bluetoothAddress)) {
            channel = AudioTransport.getInstance();
            context.registerReceiver(new QposStateReceiver(this, (byte) 0), new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        } else {
            VPosBluetooth_VER2 bluetooth = VPosBluetooth_VER2.getInstance();
            bluetooth.setContext(context);
            bluetooth.setAddress(bluetoothAddress);
            channel = bluetooth;
        }
        // Blocks the caller, polling every 10 ms, until the looper thread has published its
        // handler, so runCommand works as soon as the constructor returns. An interrupt is only
        // printed and the wait continues.
        new QposLooperThread(this, (byte) 0).start();
        while (handler == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // ---- task state, used by BusinessModeTask, QposMessageHandler and QposStateReceiver

    boolean isTaskRunning() {
        return commandRunning;
    }

    void setCommandRunning(boolean running) {
        commandRunning = running;
    }

    void setCommandCode(int code) {
        commandCode = code;
    }

    void runCommand(int code) {
        // The code becomes the message's what on the looper thread.
        handler.sendEmptyMessage(code);
    }

    /**
     * Makes a read still waiting on the channel give up, so the task on the handler thread ends.
     */
    void finishTask() {
        // commandCode is only logged here; the quit flag is what makes the pending read return.
        SdkLog.logDebug("finishTask " + commandCode);
        channel.setQuit(true);
    }

    boolean hasPendingCommand() {
        return pendingCommand != null;
    }

    void preparePendingCommand() {
        // A single open attempt; its result is discarded, and deviceState records the outcome.
        openChannel(1);
    }

    void doTask() {
        CommandFrame command = pendingCommand;
        // Cleared before sending, so a later call never resends the same frame.
        pendingCommand = null;
        channel.sendCommand(command);
        // A missing or incomplete reply reaches the listener as TIMEOUT.
        checkResult(channel.receiveResult(channel.getTimeout()));
    }

    boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    boolean checkResult(PacketReader result) {
        // Null and incomplete replies both count as TIMEOUT, whatever the real cause;
        // checkResponse tests the same without notifying.
        if (ResultChecker.isResultValid(result)) {
            return true;
        }
        onError(Error.TIMEOUT);
        return false;
    }

    boolean checkResponse(PacketReader result) {
        return ResultChecker.isResultValid(result);
    }

    DoTradeMode getDoTradeMode() {
        return doTradeMode;
    }

    EmvOption getEmvOption() {
        return emvOption;
    }

    int getSelectedEmvAppIndex() {
        return selectedEmvAppIndex;
    }

    boolean isEmvAppSelected() {
        return selectedEmvAppIndex >= 0;
    }

    void endEmvTransaction(CommunicationChannel uc) {
        // Acts on the channel passed in, then returns the EMV flow to WAITING with empty online
        // data and no selected application, ready for the next transaction.
        uc.setQuit(true);
        emvTransactionFlow.setState(EmvTradeState.WAITING);
        emvTransactionFlow.setOnlineData("");
        selectedEmvAppIndex = -1;
    }

    // ---- the commands QposMessageHandler runs

    void doTrade() {
        // When waitSetAmount returns false the card is never polled and the listener receives
        // CANCEL instead.
        if (amountWaiter.waitSetAmount()) {
            cardTradeCommands.pollIccTrade(channel, keyIndex, tradeTimeout, randomKey);
        } else {
            onRequestTransactionResult(TransactionResult.CANCEL);
        }
        // Each command method clears the running flag once its helper returns, whatever the helper
        // reported, so another command may start.
        setCommandRunning(false);
    }

    void doTradeQF() {
        cardTradeCommands.startTradeWithMac(macType, macData, amount, password, tradeTimeout, channel);
        setCommandRunning(false);
    }

    void doEmvApp() {
        emvTransactionFlow.startEmv(amount, emvFlag, cardNo, countryCode, channel);
        setCommandRunning(false);
    }

    void getQposId() {
        deviceInfoCommands.getPosId(channel);
        setCommandRunning(false);
    }

    void getQposInfo() {
        deviceInfoCommands.getDeviceInfo(channel);
        setCommandRunning(false);
    }

    void updatePosFirmware() {
        firmwareUpdater.updateFirmware(channel, firmware);
        setCommandRunning(false);
    }

    void getSignature() {
        signatureImage.receiveSignature(channel);
        setCommandRunning(false);
    }

    void getPin() {
        cardTradeCommands.getOnlinePin(channel, onlinePin);
        setCommandRunning(false);
    }

    boolean openChannel(int tries) {
        deviceState = DeviceState.CONNECTING;
        // No pause between attempts; tries of 0 or less skips the loop and gives ERROR. Example:
        // tries 3 with open failing twice then succeeding returns true on the third pass.
        for (int i = 0; i < tries; i++) {
            if (channel.open()) {
                deviceState = DeviceState.CONNECTED;
                return true;
            }
        }
        deviceState = DeviceState.ERROR;
        return false;
    }

    void powerOnIcc() {
        iccCommands.powerOnIcc(channel);
        setCommandRunning(false);
    }

    void powerOffIcc() {
        iccCommands.powerOffIcc(channel);
        setCommandRunning(false);
    }

    void sendApdu() {
        iccCommands.sendApdu(channel, apdu);
        setCommandRunning(false);
    }

    // ---- notifiers: each posts its Runnable to the main thread

    void onError(Error error) {
        // post returns at once; the listener runs later on the main thread, after the current
        // handler-thread work has moved on.
        mainHandler.post(new ErrorRunnable(this, error));
    }

    void onDoTradeResult(DoTradeResult result, Hashtable decodeData) {
        mainHandler.post(new DoTradeResultRunnable(this, result, decodeData));
    }

    void onQposIdResult(Hashtable posId) {
        mainHandler.post(new QposIdResultRunnable(this, posId));
    }

    void onQposInfoResult(Hashtable posInfo) {
        mainHandler.post(new QposInfoResultRunnable(this, posInfo));
    }

    void onRequestBatchData(String tlv) {
        mainHandler.post(new BatchDataNotifier(this, tlv));
    }

    void onRequestDisplay(Display display) {
        mainHandler.post(new DisplayRunnable(this, display));
    }

    void onRequestIsServerConnected() {
        mainHandler.post(new ServerConnectedRunnable(this));
    }

    void onRequestNoQposDetected() {
        mainHandler.post(new NoQposDetectedRunnable(this));
    }

    void onRequestOnlineProcess(String tlv) {
        mainHandler.post(new OnlineProcessRunnable(this, tlv));
    }

    void onRequestQposConnected() {
        mainHandler.post(new QposConnectedRunnable(this));
    }

    void onRequestQposDisconnected() {
        mainHandler.post(new QposDisconnectedRunnable(this));
    }

    void onRequestSelectEmvApp(ArrayList appList) {
        mainHandler.post(new SelectEmvAppRunnable(this, appList));
    }

    void onRequestSetAmount() {
        mainHandler.post(new SetAmountRunnable(this));
    }

    void onRequestTransactionResult(TransactionResult result) {
        mainHandler.post(new TransactionResultNotifier(this, result));
    }

    void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {
        mainHandler.post(new ApduResultNotifier(this, isSuccess, apdu, apduLen));
    }

    void onReturnGetPinResult(Hashtable result) {
        mainHandler.post(new GetPinResultRunnable(this, result));
    }

    void onReturnPowerOffIccResult(boolean isSuccess) {
        mainHandler.post(new PowerOffIccResultRunnable(this, isSuccess));
    }

    void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {
        mainHandler.post(new PowerOnIccResultRunnable(this, isSuccess, ksn, atr, atrLen));
    }

    void onReturnReversalData(String tlv) {
        mainHandler.post(new ReversalDataRunnable(this, tlv));
    }

    void onReturnSignatureResult(final byte[] bmp) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // listener is read when the Runnable runs, not when posted, so replacing the
                // listener in between redirects this result.
                listener.onReturnSignatureResult(bmp);
            }
        });
    }

    void notifyUpdateResult(final UpdateInformationResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdatePosFirmwareResult(result);
            }
        });
    }
}
