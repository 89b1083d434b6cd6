/*
 * Drives a card reader through the unified reader API to run EMV chip transactions for a host
 * wrapper. It connects the device, loads public keys and application identifiers, starts a card
 * read for an amount, and completes or stops the transaction using the host's authorization reply.
 * Multi-step work is queued on three stacks of Command values (key loading, card read,
 * completion). The top of each stack is sent through executeCommand, and every answer goes to the
 * shared response handler. Results, toasts and the masked card number go back to the Wrapper. A
 * static busy flag blocks overlapping reads and ID requests, and the stopping flag with
 * deferredAmount holds a read asked for while a stop is in flight.
 */
package galritro;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import wrapper.CommonInterface;
import wrapper.Wrapper;

/**
 * Holds per-transaction state in package-visible fields so the status and response handlers, both
 * built with this instance in the constructor, can read and advance it between callbacks.
 */
public class RI implements CommonInterface {

    static final Logger logger = Logger.getLogger(RI.class.getName());
    /**
     * Obtained once in the constructor and never reassigned; initializeDongle releases it before a
     * fresh initialize, and destroy releases it for good.
     */
    private DeviceManager deviceManager;
    private DeviceStatusHandler statusHandler;
    DeviceResponseHandler responseHandler;
    private Context context;
    /**
     * Holds only the synchronous return of deviceManager.initialize; while it is false, readCard
     * and getDongleID start initialization instead of doing their own work.
     */
    boolean initialized;
    /**
     * activating is set true when a read triggers initialization and false when an ID request
     * does; backLightPending is the only gate checked by dongleWakeUp.
     */
    boolean activating, backLightPending;
    Wrapper wrapper = null;
    /**
     * The last value handed to readCard, including the "true" sentinel; buildStartTransactionMap
     * and the AMOUNT display both read it, so it must be a formattable amount by the time the
     * start step runs.
     */
    String amount;
    /**
     * The three DOL lists are rebuilt on each new read and sent as they stand by the matching
     * Configure steps in executeCommand.
     */
    private List onlineDolTags;
    private List amountDolTags;
    private List responseDolTags;
    /**
     * When true, the next read skips the four configuration steps and begins at
     * EMVStartTransaction; the constructor and initializeDongle reset it to false, so a fresh
     * connection always reconfigures.
     */
    boolean optionalDolSkipped;
    /**
     * Filled by initializeAIDsList and sent whole in one SubmitAIDsList call.
     */
    private Set aidSet;
    /**
     * Indexed by stepIndex during SubmitPublicKey, so the list order is the order in which keys
     * reach the reader.
     */
    List publicKeys;
    /**
     * Filled from the issuer reply by confirmTransaction; buildCompleteTransactionMap sends it
     * once and then resets it to the text "null".
     */
    private String authResponseCode;
    /**
     * These use the text "null" rather than a null reference to mean empty;
     * buildCompleteTransactionMap treats null, "null" and blank alike and sends a fallback or
     * nothing.
     */
    private String authCode = "null";
    private String issuerAuthData = "null";
    /**
     * Issuer scripts start as a real null and become "null" after being sent; either way they are
     * left out of the completion map.
     */
    private String issuerScript1 = null;
    private String issuerScript2 = null;
    /**
     * readCardStack is used for popping the Commands called during ReadCard method
     * So each step is associated with an EnumMap input and performing the next step at its respective callback if the callBack response is successful
     * StopStack is managed on the same lines
     */
    Stack<Command> readCardStack;
    Stack<Command> stopStack;
    Stack<Command> initStack;
    /**
     * Position in publicKeys for the next SubmitPublicKey; startKeyLoading, readCard and
     * confirmTransaction all reset it to 0 when they rebuild a stack.
     */
    int stepIndex;
    /**
     * Consumed by one KeyPadControl, which clears it after prompting, and also cleared at each
     * EMVStartTransaction; pinPrompt and KeyPadControl refuse to act while it is null.
     */
    String encryptedPan;
    /**
     * Index into aidList for EMVFinalApplicationSelection; emvApplication sets it and every
     * EMVStartTransaction resets it to 0.
     */
    int applicationIndex;
    /**
     * Selects what DisplayText, DisplayControl and GenerateBeep do; the strings compared in
     * executeCommand must match exactly, including the trailing space in "AMOUNT ".
     */
    String displayMode;
    /**
     * Starting terminal values used by EMVTransactionData; setTerminalParameters overwrites the
     * floor limit and all five of the other values for the detected card scheme.
     */
    String terminalFloorLimit = "0";
    String terminalCapabilities = "E0F8C8";
    String defaultTdol = "9F1A0295059A039C01";
    String defaultDdol = "9F3704";
    String actionCodeDenial = "0010000000";
    String actionCodeOnline = "DC4004F800";
    String actionCodeDefault = "DC4000A800";
    ArrayList tagList;
    /**
     * getDongleID hands this value to the wrapper exactly as it stands, so the wrapper receives
     * null if it was never set.
     */
    public String dongleSN = null;
    private static boolean secondFlag = false;
    /**
     * Counts read requests that arrive while the busy flag is set; readCard cancels the running
     * transaction once the count passes five.
     */
    int requestCount;
    /**
     * readCard starts a read only when dongleState is 1; getDongleID starts key loading only while
     * initCount is 0, and a SubmitPublicKey send sets it back to 0.
     */
    int dongleState, initCount;
    String pendingMessage;
    /**
     * Sent as the TransactionType of the start map; readCard sets "00", or "20" when the wrapper
     * reports a refund.
     */
    private String transactionType;
    /**
     * Set by destroy just before the device manager is released.
     */
    boolean destroyed;
    /**
     * stopping: a stop awaits the reader's answer; deferredAmount: a read asked for meanwhile.
     */
    boolean stopping;
    String deferredAmount;

    /**
     * Candidate applications for final selection; null from the constructor, and while it stays
     * null the EMVFinalApplicationSelection step sends nothing.
     */
    List aidList;

    /**
     * Wires both handlers to this instance and starts with empty stacks, counters at zero and the
     * purchase type; no device call is made until initializeDongle runs.
     */
    public RI(Context context, Wrapper wrapper) {
        optionalDolSkipped = false;
        // The device type is fixed here, and deviceManager is assigned nowhere else, so every
        // instance talks to that one reader type.
        this.deviceManager = RoamReaderUnifiedAPI
                .getDeviceManager(DeviceType.RP750x);
        statusHandler = new ConnectionStatusHandler(this);
        responseHandler = new ReaderResponseHandler(this, (byte) 0);
        initialized = false;
        backLightPending = false;
        readCardStack = new Stack();
        stopStack = new Stack();
        initStack = new Stack();
        stepIndex = 0;
        applicationIndex = 0;
        displayMode = "";
        requestCount = 0;
        dongleState = 0;
        initCount = 0;
        pendingMessage = null;
        transactionType = "00";
        destroyed = false;
        tagList = new ArrayList();
        this.context = context;
        this.wrapper = wrapper;
        aidList = null;
    }

    @Override
    public void initializeDongle() {
        optionalDolSkipped = false;

        if (initialized) {
            deviceManager.release();
            initialized = false;
        }
        // The wrapper's chosen device is required; without it nothing is started, and a
        // dongleState of 1 drops to 0 so readCard stops treating the reader as ready.
        if (wrapper.getSelectedDevice() != null) {
            wrapper.toaster("Please Wait, Connecting To Device");
            deviceManager.getConfigurationManager().activateDevice(wrapper.getSelectedDevice());
            // Only the synchronous result is kept, so a failed initialize leaves initialized false
            // and the next readCard or getDongleID tries again.
            initialized = this.deviceManager.initialize(context, statusHandler);
        } else if (dongleState == 1) {
            dongleState = 0;
        }
    }

    @Override
    public void getDongleID() {
        if (!isSecond()) {
            setSecond(true);
            if (!initialized) {
                // Marks this activation as an ID request; readCard passes false for the same call.
                wrapper.setDongleActivation(true);
                activating = false;
                wrapper.toaster("Please Wait, Connecting To Device");
                initializeDongle();
            } else {
                wrapper.dongleID = dongleSN;
                wrapper.returnDongleID(dongleSN);
                if (this.initCount == 0) {
                    initCount += 1;
                    startKeyLoading();
                } else {
                    setSecond(false);
                }
            }
        }
    }

    /**
     * Starts an EMV card read for the given amount.
     * The value "true" completes the pending card read instead.
     */
    @Override
    public synchronized void readCard(String amount) {
        // Purchase by default; the wrapper's refund flag switches this read to type "20", and the
        // value stays until the next readCard.
        transactionType = "00";
        if (wrapper.isRefund()) {
            transactionType = "20";
        }
        // Stored before the initialization check, so a read that triggers initialization still
        // leaves its amount in the field.
        this.amount = amount;
        // While not initialized the call only starts activation in read mode and returns, without
        // touching the busy flag.
        if (!initialized) {
            wrapper.setDongleActivation(false);
            activating = true;
            initializeDongle();
            return;
        }
        // A null amount does nothing beyond resetting transactionType above.
        if (amount != null) {
            if (!"true".equals(amount)) {
                // The answer to a stop clears the read stacks and sets optionalDolSkipped, so a
                // read asked for before the reader has answered starts once it has.
                if (stopping) {
                    deferredAmount = amount;
                    return;
                }
                // secondFlag is static, so this busy check is shared by every RI instance. It is
                // set when a read or an ID request starts, and cleared once the keys are loaded,
                // on an error or when a request is cancelled.
                // A key load under way keeps it set, so a read never cuts the load short.
                if (!isSecond()) {
                    // A read starts only when dongleState is 1; any other state returns silently
                    // with the busy flag still clear and requestCount unchanged.
                    if (dongleState == 1) {
                        // Set before the first command is sent, so a second readCard arriving
                        // during this read falls into the repeat-request branch below.
                        setSecond(true);
                        onlineDolTags = new ArrayList();
                        onlineDolTags.add(Parameter.PAN);
                        onlineDolTags.add(Parameter.ApplicationExpirationDate);
                        onlineDolTags.add(Parameter.ApplicationEffectiveDate);
                        onlineDolTags.add(Parameter.ApplicationIdentifier);
                        onlineDolTags.add(Parameter.IssuerApplicationData);
                        onlineDolTags.add(Parameter.AmountAuthorizedNumeric);
                        onlineDolTags.add(Parameter.PANSequenceNumber);
                        onlineDolTags.add(Parameter.ApplicationLabel);
                        // getEnum maps a raw tag number to its Parameter, for tags this list adds
                        // by number rather than by name.
                        onlineDolTags.add(Parameter.getEnum(0x008CL));
                        onlineDolTags.add(Parameter.getEnum(0x9F10L));
                        onlineDolTags.add(Parameter.ApplicationCryptogram);
                        onlineDolTags.add(Parameter.CryptogramInformationData);
                        onlineDolTags.add(Parameter.TransactionCurrencyCode);
                        onlineDolTags.add(Parameter.TransactionDate);
                        onlineDolTags.add(Parameter.TransactionStatusInformation);
                        onlineDolTags.add(Parameter.TransactionType);
                        onlineDolTags.add(Parameter.getEnum(0x0082L));
                        onlineDolTags.add(Parameter.TransactionCurrencyExponent);
                        onlineDolTags.add(Parameter.Track2EquivalentData);
                        onlineDolTags.add(Parameter.getEnum(0x0084L)); //Application Dedicated File Name
                        onlineDolTags.add(Parameter.TerminalVerificationResults);
                        onlineDolTags.add(Parameter.TerminalCountryCode);
                        onlineDolTags.add(Parameter.ApplicationTransactionCounter);
                        onlineDolTags.add(Parameter.UnpredictableNumber);
                        onlineDolTags.add(Parameter.TerminalType);
                        onlineDolTags.add(Parameter.CardHolderName);
                        onlineDolTags.add(Parameter.TerminalCapabilities);
                        onlineDolTags.add(Parameter.AmountOtherNumeric);
                        onlineDolTags.add(Parameter.InterfaceDeviceSerialNumber);
                        onlineDolTags.add(Parameter.OnlinePINSMID);
                        onlineDolTags.add(Parameter.OnlinePINBlock);
                        onlineDolTags.add(Parameter.CardholderVerificationMethodList); // CVM List
                        onlineDolTags.add(Parameter.CardholderVerificationMethodResult); // CVM Result
                        onlineDolTags.add(Parameter.TerminalApplicationVersionNumber); // Application Version Number
                        onlineDolTags.add(Parameter.ApplicationPreferredName); // Application Preferred Name
                        onlineDolTags.add(Parameter.TerminalDecisionafterGenerateAC); // Terminal Decision after GenAC
                        onlineDolTags.add(Parameter.TransactionCertificateHashValue);
                        // Tags for the amount DOL, sent by the ConfigureAmountDOLData step.
                        amountDolTags = new ArrayList();
                        amountDolTags.add(Parameter.PAN);// 5a
                        amountDolTags.add(Parameter.CardHolderName);//5f20
                        amountDolTags.add(Parameter.CVMOUTresult);
                        amountDolTags.add(Parameter.ApplicationExpirationDate);//5f24
                        amountDolTags.add(Parameter.PANSequenceNumber);
                        amountDolTags.add(Parameter.ApplicationExpirationDate);
                        amountDolTags.add(Parameter.ApplicationEffectiveDate); //5F25
                        amountDolTags.add(Parameter.ApplicationIdentifier);//4F
                        amountDolTags.add(Parameter.AmountAuthorizedNumeric); //9F02
                        amountDolTags.add(Parameter.ApplicationLabel); //50
                        amountDolTags.add(Parameter.TerminalVerificationResults); //95
                        amountDolTags.add(Parameter.ApplicationCryptogram);//9f26
                        amountDolTags.add(Parameter.CryptogramInformationData); //9F27
                        amountDolTags.add(Parameter.UnpredictableNumber); // 9F37
                        amountDolTags.add(Parameter.CardholderVerificationMethodResult);
                        amountDolTags.add(Parameter.IssuerApplicationData); //9F10
                        amountDolTags.add(Parameter.ApplicationTransactionCounter);//9f36
                        amountDolTags.add(Parameter.TransactionStatusInformation);
                        amountDolTags.add(Parameter.getEnum(0x9F1EL)); //Interface Device Serial Number
                        amountDolTags.add(Parameter.TransactionCurrencyCode); //5f2a
                        amountDolTags.add(Parameter.TransactionDate);    //9a
                        amountDolTags.add(Parameter.ApplicationPreferredName);
                        amountDolTags.add(Parameter.TransactionCertificateHashValue);
                        amountDolTags.add(Parameter.Track2EquivalentData);

                        // Rebuilds responseDolTags for this read before the response DOL step can
                        // send it.
                        initializeResponseDOLList();
                        // Read once here so the stack built below reflects the flag as it stood
                        // when this read began.
                        boolean skipOptionalDol = this.optionalDolSkipped;
                        // Clears every leftover step of an earlier key load or read, so no stale
                        // command can surface from these stacks.
                        initStack.clear();
                        readCardStack.clear();
                        stepIndex = 0;
                        // Pushed in reverse, so the last push is on top and is sent first. With
                        // the optional steps the order is user interface options, amount DOL,
                        // online DOL, response DOL, start, PIN keypad, final selection, then
                        // transaction data. Without them the order begins at EMVStartTransaction.
                        readCardStack.push(Command.EMVTransactionData);
                        readCardStack.push(Command.EMVFinalApplicationSelection);
                        readCardStack.push(Command.KeyPadControl);
                        readCardStack.push(Command.EMVStartTransaction);
                        if (!skipOptionalDol) {
                            readCardStack.push(Command.ConfigureResponseDOLData);
                            readCardStack.push(Command.ConfigureOnlineDOLData);
                            readCardStack.push(Command.ConfigureAmountDOLData);
                            readCardStack.push(Command.ConfigureUserInterfaceOptions);
                        }
                        // Only the top step is sent here; the rest of the stack stays queued.
                        if (deviceManager != null)
                            executeCommand(
                                    (Command) readCardStack.peek(),
                                    responseHandler);
                    }
                } else {
                    // Worked count for repeated calls while busy: calls one to five only raise
                    // requestCount from 0 to 5. The sixth finds it at 5 and takes the last branch,
                    // which resets it, clears the busy flag, warns the user and sends a stop.
                    if (this.requestCount < 5) {
                        this.requestCount += 1;
                    } else if (this.requestCount == 100) {
                        this.requestCount = 0;
                        // Clearing the busy flag before the stop lets a later readCard through.
                        // Because the stop sets stopping, that read is parked in deferredAmount
                        // until the reader answers.
                        setSecond(false);
                        wrapper.largeToaster("Request Cancelled Due To Multiple Requests." +
                                "Please Try Now");
                        executeCommand(Command.EMVTransactionStop, responseHandler);
                    } else {
                        this.requestCount = 0;
                        setSecond(false);
                        wrapper.largeToaster("Please Avoid Multiple Requests. Please wait while the Current Transaction is Cancelled.");

                        executeCommand(Command.EMVTransactionStop, responseHandler);
                    }
                }
            } else {
                // The "true" sentinel reaches here only after initialization and leaves the busy
                // flag untouched; the wrapper itself finishes the pending read.
                wrapper.setDongleActivation(true);
                wrapper.completeCardRead(wrapper);
            }
        }
    }


    @Override
    public void confirmTransaction(String arpc, String authCode, String issuerData) {


        if (issuerData != null && !issuerData.equals("null")) {
            // String.split drops trailing empty strings, so "NN" alone gives 0 parts and "xNN"
            // gives 1. In the 0, 1 and default cases no field is updated, including authCode, and
            // whatever was stored earlier is sent.
            switch (issuerData.split("NN").length) {
                case 0:
                    logger.info("The response from Bank/Base 24/SFA contains no issuerData/Response Code");
                    break;
                case 1:
                    logger.info("The response from Bank/Base 24/SFA contains only issuerData/Response Code but not both");
                    break;
                case 2:
                    authResponseCode = issuerData.split("NN")[1];
                    issuerAuthData = issuerData.split("NN")[0];
                    this.authCode = authCode;
                    break;
                case 3:
                    authResponseCode = issuerData.split("NN")[1];
                    issuerAuthData = issuerData.split("NN")[0];
                    String script = issuerData.split("NN")[2];
                    // With three parts the third is one script whose first two characters pick its
                    // slot: "71" goes to issuerScript1, "72" to issuerScript2, and anything else
                    // is dropped. A third part shorter than two characters makes substring throw.
                    if (issuerData.split("NN")[2].substring(0, 2).equals("71"))
                        issuerScript1 = script;
                    else if (issuerData.split("NN")[2].substring(0, 2).equals("72"))
                        issuerScript2 = issuerData.split("NN")[2];
                    this.authCode = authCode;
                    break;
                // With four parts the slots are fixed by position, part 2 to script 1 and part 3
                // to script 2, with no prefix check.
                case 4:
                    authResponseCode = issuerData.split("NN")[1];
                    issuerAuthData = issuerData.split("NN")[0];
                    issuerScript1 = issuerData.split("NN")[2];
                    issuerScript2 = issuerData.split("NN")[3];
                    this.authCode = authCode;
                    break;
                default:
                    logger.info("The response from Bank/Base 24/SFA doesn't match the required criteria");
                    break;
            }


        } else {
            issuerAuthData = "null";
            authResponseCode = "null";
            this.authCode = authCode;
        }
        // The stop is pushed under the completion, so EMVCompleteTransaction is on top and sent
        // now while the stop stays queued beneath it.
        stopStack.clear();
        stepIndex = 0;
        stopStack.push(Command.EMVTransactionStop);
        stopStack.push(Command.EMVCompleteTransaction);
        executeCommand(
                (Command) stopStack.peek(),
                responseHandler);
    }

    /**
     * removing the decimal point from the amount
     */

    private String formatAmount(String amount) {
        try {
            Double amountDouble = Double.valueOf(amount);
            if (0 == amountDouble) {
                throw new ArithmeticException("Amount is zero");
            }
            int amountInt;
            String amountTemp;
            // Rounding after multiplying by 100 matters because a double such as 0.29 times 100
            // comes out just under 29; truncating would give 28, while Math.round gives 29.
            if (amount.contains(".")) {
                wrapper.setAmount(amount);
                amountDouble = Double.valueOf(amount);
                amountDouble = amountDouble * 100;
                amountInt = (int) Math.round(amountDouble);
            } else {
                // A two-digit amount such as "50" gives the wrapper "0.50". A one-digit amount
                // such as "5" gives the wrapper nothing and still yields "000000000005".
                if (amount.length() == 2) {
                    wrapper.setAmount("0.".concat(amount));
                } else if (amount.length() > 2)
                    wrapper.setAmount(amount.substring(0, amount.length() - 2).concat(".")
                            .concat(amount.substring(amount.length() - 2)));
                // Integer.parseInt bounds undotted amounts to int range; longer digit strings
                // throw and end up as ArithmeticException through the general catch.
                amountInt = Integer.parseInt(amount);
            }
            amountTemp = Integer.toString(amountInt);
            String outputAmount = "";
            if (12 - amountTemp.length() < 0)
                return outputAmount;
            // Adds 12 minus the digit count of zeros in front, so "1250" gets eight zeros.
            for (int i = 0; i < 12 - amountTemp.length(); i++)
                outputAmount = outputAmount.concat("0");
            outputAmount = outputAmount + amountTemp;
            return outputAmount;
        } catch (ArithmeticException logTemp) {
            logger.log(Level.SEVERE, "Error while formatting the amount", logTemp);
            throw logTemp;
        } catch (Exception logTemp) {
            logger.log(Level.SEVERE, "Error while formatting the amount", logTemp);
            throw new ArithmeticException("Error while formatting the amount");
        }
    }

    /**
     * converting the amount to hexadecimal format
     */
    private String formatHexAmount(String amount) {
        try {
            String formattedAmount = formatAmount(amount);
            int amountInt = Integer.parseInt(formattedAmount);
            String amountHex = Integer.toHexString(amountInt);
            int counter = amountHex.length();
            for (int i = 0; i < 8 - counter; i++)
                amountHex = "0".concat(amountHex);
            return amountHex.toUpperCase(Locale.getDefault());
        } catch (NumberFormatException logTemp) {
            logger.log(Level.SEVERE, "Error while formatting the amount in formatHexAmount Hex method", logTemp);
            throw logTemp;
        }
    }

    /**
     * To add decimal to the amount
     */
    private static String withDecimal(String amount) {
        if (!amount.contains(".")) {
            String amount1 = amount.substring(0, amount.length() - 2);
            amount1 = amount1 + "." + amount.substring(amount.length() - 2, amount.length());
            amount = amount1;
        }
        return amount;
    }

    @Override
    public void fallback(String amount) {
        logger.info("Reached fallback method which is not even used.");
    }

    @Override
    public void emvApplication(int index) {
        applicationIndex = index;
        executeCommand(Command.EMVFinalApplicationSelection, responseHandler);
    }

    @Override
    public void pinPrompt(String amount) {
        if (encryptedPan == null) {
            wrapper.toaster("Input Invalid");
            return;
        }
        displayMode = "Clear Screen";
        executeCommand(Command.DisplayControl, responseHandler);
    }

    @Override
    public void pause() {
        this.deviceManager.getConfigurationManager().resetDevice(
                responseHandler);
    }

    @Override
    public void resume() {
        logger.info("Reaching the resume code which is used for QPOS and not for RI");
    }

    @Override
    public void startDevice() {
    }

    @Override
    public void destroy() {
        // Marks the instance destroyed before releasing the device manager.
        destroyed = true;
        deviceManager.release();
    }

    /**
     * Replaces responseDolTags with a fresh list each time readCard prepares a read, so the
     * response DOL step always sends this exact set in this order.
     */
    public void initializeResponseDOLList() {
        responseDolTags = new ArrayList();
        responseDolTags.add(Parameter.PAN); //5A
        responseDolTags.add(Parameter.ApplicationExpirationDate); //5F24
        responseDolTags.add(Parameter.ApplicationEffectiveDate); //5F25
        responseDolTags.add(Parameter.ApplicationIdentifier); //4F
        responseDolTags.add(Parameter.AmountAuthorizedNumeric); //9F02
        responseDolTags.add(Parameter.AuthorizationResponseCodeList);
        responseDolTags.add(Parameter.AuthorizationResponseCode); //8A
        responseDolTags.add(Parameter.PANSequenceNumber); //5F34
        responseDolTags.add(Parameter.ApplicationLabel);
        responseDolTags.add(Parameter.TerminalVerificationResults); //95
        responseDolTags.add(Parameter.TransactionStatusInformation); //9B
        responseDolTags.add(Parameter.Track2EquivalentData); //57
        responseDolTags.add(Parameter.ApplicationCryptogram); //9F26
        responseDolTags.add(Parameter.CryptogramInformationData); //9F27
        responseDolTags.add(Parameter.IssuerApplicationData); //9F10
        responseDolTags.add(Parameter.UnpredictableNumber); //9f37
        responseDolTags.add(Parameter.ApplicationTransactionCounter); //9f36
        responseDolTags.add(Parameter.TransactionDate); //9a
        responseDolTags.add(Parameter.TransactionType); //9c
        responseDolTags.add(Parameter.TransactionCurrencyCode); //5f2a
        responseDolTags.add(Parameter.TerminalCountryCode);//9f1a
        responseDolTags.add(Parameter.TerminalCapabilities);//0x9f33
        responseDolTags.add(Parameter.CardholderVerificationMethodResult);//0x9F34
        responseDolTags.add(Parameter.TerminalType); //0x9F35
        responseDolTags.add(Parameter.TransactionSequenceCounter); //9F41
        responseDolTags.add(Parameter.CardHolderName);
        responseDolTags.add(Parameter.AmountOtherNumeric); //9F03
        responseDolTags.add(Parameter.getEnum(0x4FL)); //Application Identifier
        responseDolTags.add(Parameter.getEnum(0x0082L)); //Application Interchange Profile
        responseDolTags.add(Parameter.getEnum(0x0084L)); //Application Dedicated File Name
        responseDolTags.add(Parameter.CVMOUTresult);
        responseDolTags.add(Parameter.ResultofOnlineProcess);
        responseDolTags.add(Parameter.TerminalDecisionafterGenerateAC);

    }


    /**
     * Builds a new set on each key load. Each entry's fields are passed to the API constructor as
     * written, and as a HashSet it keeps no insertion order for the submit call.
     */
    public void initializeAIDsList() {
        aidSet = new HashSet();
        aidSet.add(new ApplicationIdentifier("A000000004", "1010", "0002", "3031", "00", "01")); //MasterCard International
        aidSet.add(new ApplicationIdentifier("A000000004", "3060", "0002", "3031", "00", "01"));
        aidSet.add(new ApplicationIdentifier("A000000003", "1010", "008C", "3031", "00", "01")); //Visa Credit / Debit
        aidSet.add(new ApplicationIdentifier("A000000003", "2010", "008C", "3031", "00", "01")); //Visa Electron
        aidSet.add(new ApplicationIdentifier("A000000003", "3010", "008C", "3031", "00", "01")); //Visa Interlink
        aidSet.add(new ApplicationIdentifier("A000000025", "01", "0001", "3031", "00", "01")); //American Express
        aidSet.add(new ApplicationIdentifier("A000000524", "1010", "0064", "3031", "00", "01")); //Rupay
        aidSet.add(new ApplicationIdentifier("A000000152", "3010", "0001", "3031", "00", "01")); //Discover
        aidSet.add(new ApplicationIdentifier("A000000065", "1010", "0200", "3031", "00", "01")); //JCB Credit / Debit
    }

    /**
     * Builds a new list on each key load. Each entry holds an AID prefix, a two-hex-digit index, a
     * long hex value and a short value, passed as written. The list order is the submission order
     * because SubmitPublicKey walks it by stepIndex.
     */
    public void initializePublicKeysList() {
        publicKeys = new ArrayList();
        publicKeys.add(new PublicKey("A000000003", "07", "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844A" +
                "C5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E" +
                "00D0CD4069A6783140433D50725F", "03")); //Visa
        publicKeys.add(new PublicKey("A000000003", "08", "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E9" +
                "07000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6" +
                "D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B", "03")); //Visa
        publicKeys.add(new PublicKey("A000000003", "09", "9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F" +
                "0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D27" +
                "8A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330A" +
                "C5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41", "03")); //Visa
        publicKeys.add(new PublicKey("A000000004", "04", "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F" +
                "583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A" +
                "5A320DB8BEE2F775E5FEC5", "03")); //MasterCard International
        publicKeys.add(new PublicKey("A000000004", "05", "B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C" +
                "7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA3" +
                "10D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597", "03")); //MasterCard International
        publicKeys.add(new PublicKey("A000000004", "06", "CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023" +
                "D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D" +
                "64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C" +
                "4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F", "03")); //MasterCard International
        publicKeys.add(new PublicKey("A000000025", "0E", "AA94A8C6DAD24F9BA56A27C09B01020819568B81A026BE9FD0A3416CA9A71166ED5084ED91CED47DD457DB7E6CBCD53E560B" +
                "C5DF48ABC380993B6D549F5196CFA77DFB20A0296188E969A2772E8C4141665F8BB2516BA2C7B5FC91F8DA04E8D512EB0F6411516FB86FC021CE7E969DA94D33937909A53A57F907C40C22009DA" +
                "7532CB3BE509AE173B39AD6A01BA5BB85", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "0F", "C8D5AC27A5E1FB89978C7C6479AF993AB3800EB243996FBB2AE26B67B23AC482C4B746005A51AFA7D2D83E894F591A2357B30F85B85627" +
                "FF15DA12290F70F05766552BA11AD34B7109FA49DE29DCB0109670875A17EA95549E92347B948AA1F045756DE56B707E3863E59A6CBE99C1272EF65FB66CBB4CFF070F36029DD76218B212426" +
                "45B51CA752AF37E70BE1A84FF31079DC0048E928883EC4FADD497A719385C2BBBEBC5A66AA5E5655D18034EC5", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "10", "CF98DFEDB3D3727965EE7797723355E0751C81D2D3DF4D18EBAB9FB9D49F38C8C4A826B99DC" +
                "9DEA3F01043D4BF22AC3550E2962A59639B1332156422F788B9C16D40135EFD1BA94147750575E636B6EBC618734C91C1D1BF3EDC2A46A43901668E0FFC136774080E888044F6A1E65DC9AA" +
                "A8928DACBEB0DB55EA3514686C6A732CEF55EE27CF877F110652694A0E3484C855D882AE191674E25C296205BBB599455176FDD7BBC549F27BA5FE35336F7E29E68D783973199436633C67EE5A" +
                "680F05160ED12D1665EC83D1997F10FD05BBDBF9433E8F797AEE3E9F02A34228ACE927ABE62B8B9281AD08D3DF5C7379685045D7BA5FCDE58637", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "03", "B0C2C6E2A6386933CD17C239496BF48C57E389164F2A96BFF133439AE8A77B20498BD4DC6959AB0C2D05D0723AF36689019" +
                "37B674E5A2FA92DDD5E78EA9D75D79620173CC269B35F463B3D4AAFF2794F92E6C7A3FB95325D8AB95960C3066BE548087BCB6CE12688144A8B4A66228AE4659C634C99E36011584C095082A3" +
                "A3E3", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "02", "AF4B8D230FDFCB1538E975795A1DB40C396A5359FAA31AE095CB522A5C82E7FFFB252860EC28" +
                "33EC3D4A665F133DD934EE1148D81E2B7E03F92995DDF7EB7C90A75AB98E69C92EC91A533B21E1C4918B43AFED5780DE13A32BBD37EBC384FA3DD1A453E327C56024DACAEA74AA052C4D", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "04", "D0F543F03F2517133EF2BA4A1104486758630DCFE3A883C77B4E4844E39A9BD6360D23E" +
                "6644E1E071F196DDF2E4A68B4A3D93D14268D7240F6A14F0D714C17827D279D192E88931AF7300727AE9DA80A3F0E366AEBA61778171737989E1EE309", "03")); //American Express
        publicKeys.add(new PublicKey("A000000025", "65", "E53EB41F839DDFB474F272CD0CBE373D5468EB3F50F39C95BDF4D39FA82B98DABC9476B6" +
                "EA350C0DCE1CD92075D8C44D1E57283190F96B3537D9E632C461815EBD2BAF36891DF6BFB1D30FA0B752C43DCA0257D35DFF4CCFC98F84198D5152EC61D7B5F74BD09383BD0E2AA42298FFB0" +
                "2F0D79ADB70D72243EE537F75536A8A8DF962582E9E6812F3A0BE02A4365400D", "03")); //American Express
        publicKeys.add(new PublicKey("A000000524", "01", "ED2CBDC0E377CFE24640B819AAA606EF9B177F50A4C55917A53266CFB90DCA7C39D0C4292" +
                "07BFC29786945F912D59AA67508C62FA5B19E187D9FAEFB718084E14E7ADDBCC69211D4418CDE26FD10FCE8BFFFC46877768FED780615E74AA162EC823CF548FFEE5B263A9FE56FF42DE215A7" +
                "112F9A1878DF81178AD1D69F0D47F5", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000524", "02", "B628CAB46EC37E24B0EFE78FD651BADC2545958B4D088FE8DA8CF7F04CF1916EF894386376" +
                "608814C2F6F1662D964D0F7CA34C29E2FFEBF4AB4AB8E35BACCCF6D653EBB06AA1FCA3A877A6644B54894B9E1FAFBA7206F40BB4AF2EE7F9964F8259CE8A82DB00460B5820FA4CDF0D213E371" +
                "0F5CA40838D57FC956B134760A0B1", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000524", "03", "E703A908FFAE3730F82E550869A294C1FF1DA25F2B53D2C8BB18F770DAD505135D03D5EC" +
                "8EE3926550051C3D4857F6FEDB882C2889E0B25F389F78741F2931A92D45D3A47E62810D3253653AB0AB3570C35DFD08D3167B6DB42ED28F765186F4287CDAF9D9BAD20BCE2C4ECFECDD218E5" +
                "0F1FCC718878882F3934A6FEB502CFCAD615A2B2E279A0868DDA9489DFA9CD9", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000524", "04", "AC0019624FC0A72270C6885CC0B3C9140C351FCFE6F8145881A27750393453D3265F69E76" +
                "58132D8D253EDF8991E2BA32B782D39ADE1FF1FC8F211F5DF51A0007C761AD9882587BD6A36AECD3ABBF944307AC97A2D905FAB489C3E1CCD76DE9EB93ECFAB2BB84F34E770119E356DC6372D8" +
                "685DA8EB92FCAC7B53C0167100E4CDFB9830D1C45E787E44C9F6A42EC131A6A4CD66BBE4F93CA91FDF157C7B22FC7221A6348F0EDA6151302A80EF77D6CA5", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000524", "05", "C04E80180369898AAEF6EE7741EDED25239D765301614B5B41A008CA3009358D626D828BC5" +
                "F1B1E04A2DC1367101266905D262003BE747FD231C9B0011F2F2B21BA8E4C0F4CA5E93ED9DBB2E92ABC450576A4EB59AD00DCA59C8BF3230E4B19D43452871C6215D837663310DF43CAEA1B9" +
                "B08C1F500AF1B550F62E18D70EEE9E9475321BCD1799AB193E0BC849DACE892A0E6A1F42FE0786DB30345AE1A0E7E4C4B71640E03BFD2832C491A7D83F3B4EF4D388CDDBB748C2FD1D9D4A9B" +
                "F52FC856CBA088D4B274846002C23CDA722C5CFF3B1F8218A1843B0426474BDC92F2F5E31FBF321CC17480AD069DF55381F2E601D5CBA7B871253F", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000524", "6B", "C9DFDB625ADA4B5E86049F85A0237627B59524F52BD499B4C5482C1EE012D61A1446E9383C" +
                "C0B7EE2922D323A5ECDA12941EA8177CFA512DA6B5B7663A89B793B10D314CBB776EB96D0B1734EDE7E1591713915E9991B7B4E8A017A6901279AEBDD6136C9FE7E0C6CBF94C77FA606B629D00" +
                "B1F890473905EB4DAD1AD93B29C2C1829A82F880B08986B9387611EE409D0103", "03")); //RuPay
        publicKeys.add(new PublicKey("A000000065", "10", "99B63464EE0B4957E4FD23BF923D12B61469B8FFF8814346B2ED6A780F8988EA9CF0433BC1E" +
                "655F05EFA66D0C98098F25B659D7A25B8478A36E489760D071F54CDF7416948ED733D816349DA2AADDA227EE45936203CBF628CD033AABA5E5A6E4AE37FBACB4611B4113ED427529C636F6C330" +
                "4F8ABDD6D9AD660516AE87F7F2DDF1D2FA44C164727E56BBC9BA23C0285", "03")); // JCB Credit / Debit
        publicKeys.add(new PublicKey("A000000065", "12", "ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07D" +
                "BA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E" +
                "06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681", "03")); // JCB Credit / Debit
        publicKeys.add(new PublicKey("A000000065", "14", "AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244" +
                "EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C2" +
                "3AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1" +
                "EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29", "03")); // JCB Credit / Debit
        publicKeys.add(new PublicKey("A000000065", "09", "B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388" +
                "EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA045" +
                "5C1564A68810D7127676D493890BD", "03")); // JCB Credit / Debit
        publicKeys.add(new PublicKey("A000000152", "01", "8D1727AB9DC852453193EA0810B110F2A3FD304BE258338AC2650FA2A040FA10301EA53DF1" +
                "8FD9F40F55C44FE0EE7C7223BC649B8F9328925707776CB86F3AC37D1B22300D0083B49350E09ABB4B62A96363B01E4180E158EADDD6878E85A6C9D56509BF68F0400AFFBC441DDCCDAF9163C4" +
                "AACEB2C3E1EC13699D23CDA9D3AD", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "03", "BF321241BDBF3585FFF2ACB89772EBD18F2C872159EAA4BC179FB03A1B850A1A758FA2C6849" +
                "F48D4C4FF47E02A575FC13E8EB77AC37135030C5600369B5567D3A7AAF02015115E987E6BE566B4B4CC03A4E2B16CD9051667C2CD0EEF4D76D27A6F745E8BBEB45498ED8C30E2616DB4DBDA4B" +
                "AF8D71990CDC22A8A387ACB21DD88E2CC27962B31FBD786BBB55F9E0B041", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "04", "8EEEC0D6D3857FD558285E49B623B109E6774E06E9476FE1B2FB273685B5A235E955810A" +
                "DDB5CDCC2CB6E1A97A07089D7FDE0A548BDC622145CA2DE3C73D6B14F284B3DC1FA056FC0FB2818BCD7C852F0C97963169F01483CE1A63F0BF899D412AB67C5BBDC8B4F6FB9ABB57E95125363" +
                "DBD8F5EBAA9B74ADB93202050341833DEE8E38D28BD175C83A6EA720C262682BEABEA8E955FE67BD9C2EFF7CB9A9F45DD5BDA4A1EEFB148BC44FFF68D9329FD", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "05", "E1200E9F4428EB71A526D6BB44C957F18F27B20BACE978061CCEF23532DBEBFA" +
                "F654A149701C14E6A2A7C2ECAC4C92135BE3E9258331DDB0967C3D1D375B996F25B77811CCCC06A153B4CE6990A51A025" +
                "8EA8437EDBEB701CB1F335993E3F48458BC1194BAD29BF683D5F3ECB984E31B7B9D2F6D947B39DEDE0279EE45B47F2F3D4" +
                "EEEF93F9261F8F5A571AFBFB569C150370A78F6683D687CB677777B2E7ABEFCFC8F5F93501736997E8310EE0FD87A" +
                "FAC5DA772BA277F88B44459FCA563555017CD0D66771437F8B6608AA1A665F88D846403E4C41AFEEDB9729C2B2511CFE228B50C1B152B2A60BBF6" +
                "1D8913E086210023A3AA499E423", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "5A", "EDD8252468A705614B4D07DE3211B30031AEDB6D33A4315F2CFF7C97DB918993C2DC02E79E2F" +
                "F8A2683D5BBD0F614BC9AB360A448283EF8B9CF6731D71D6BE939B7C5D0B0452D660CF24C21C47CAC8E26948C8EED8E3D00C016828D642816E658DC2CFC61E7E7D7740633BEFE34107C1FB55DE" +
                "A7FAAEA2B25E85BED948893D07", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "5B", "D3F45D065D4D900F68B2129AFA38F549AB9AE4619E5545814E468F382049A0B9776620DA60" +
                "D62537F0705A2C926DBEAD4CA7CB43F0F0DD809584E9F7EFBDA3778747BC9E25C5606526FAB5E491646D4DD28278691C25956C8FED5E452F2442E25EDC6B0C1AA4B2E9EC4AD9B25A1B836295B82" +
                "3EDDC5EB6E1E0A3F41B28DB8C3B7E3E9B5979CD7E079EF024095A1D19DD", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "5C", "833F275FCF5CA4CB6F1BF880E54DCFEB721A316692CAFEB28B698CAECAFA2B2D2AD8517B1" +
                "EFB59DDEFC39F9C3B33DDEE40E7A63C03E90A4DD261BC0F28B42EA6E7A1F307178E2D63FA1649155C3A5F926B4C7D7C258BCA98EF90C7F4117C205E8E32C45D10E3D494059D2F2933891B979C" +
                "E4A831B301B0550CDAE9B67064B31D8B481B85A5B046BE8FFA7BDB58DC0D7032525297F26FF619AF7F15BCEC0C92BCDCBC4FB207D115AA65CD04C1CF982191", "03")); //Discover
        publicKeys.add(new PublicKey("A000000152", "5D", "AD938EA9888E5155F8CD272749172B3A8C504C17460EFA0BED7CBC5FD32C4A80FD810312" +
                "281B5A35562800CDC325358A9639C501A537B7AE43DF263E6D232B811ACDB6DDE979D55D6C911173483993A423A0A5B1E1A70237885A241B8EEBB5571E2D32B41F9CC5514DF83F0D69270E109AF1" +
                "422F985A52CCE04F3DF269B795155A68AD2D6B660DDCD759F0A5DA7B64104D22C2771ECE7A5FFD40C774E441379D1132FAF04CDF55B9504C6DCE9F61776D81C7C45F19B9EFB3749AC7D486A5AD" +
                "2E781FA9D082FB2677665B99FA5F1553135A1FD2A2A9FBF625CA84A7D736521431178F13100A2516F9A43CE095B032B886C7A6AB126E203BE7", "03")); //Discover
    }

    /**
     * Maps one Command to its reader call, after first setting a command timeout of 30 on the
     * configuration manager. Most answers go to the handler passed in, but the failed-start stop
     * and the beep use this.responseHandler. Commands without a case here only set the timeout.
     */
    final void executeCommand(Command commands, DeviceResponseHandler responseHandler) {

        // Created fresh for each call; cases that need their own input replace it.
        Map inputMap = new EnumMap(Parameter.class);

        this.deviceManager.getConfigurationManager().setCommandTimeout(30);
        switch (commands) {
            case KeyPadControl:
                // The PIN prompt needs an encrypted PAN from an earlier step. Clearing it after
                // one prompt means a repeat KeyPadControl shows an error instead of prompting
                // again.
                if (encryptedPan != null) {
                    this.deviceManager
                            .getConfigurationManager()
                            .getKeypadControl()
                            .promptPinTDESBlockWithEncryptedPAN(
                                    LanguageCode.ENGLISH, "00",
                                    "00010001", encryptedPan, null, false,
                                    12800, responseHandler);
                    encryptedPan = null;
                    wrapper.toaster("Waiting For PIN");
                } else
                    wrapper.toaster("Invalid Request");
                break;
            case EMVTransactionStop:
                // stopping is raised before the send, so any readCard arriving before the reader
                // answers is deferred rather than started.
                stopping = true;
                TransactionManager transactionManager = this.deviceManager
                        .getTransactionManager();
                inputMap.put(Parameter.Command, Command.EMVTransactionStop);
                transactionManager.sendCommand(inputMap, responseHandler);
                break;
            case EMVStartTransaction:
                // A new transaction restarts application choice at the first entry and drops any
                // PAN left from the previous one.
                applicationIndex = 0;
                encryptedPan = null;
                inputMap = buildStartTransactionMap();
                // A null map means amount formatting failed; the read is abandoned by sending a
                // stop, which also raises stopping.
                if (inputMap == null) {
                    wrapper.largeToaster("Invalid Amount");
                    executeCommand(
                            Command.EMVTransactionStop,
                            this.responseHandler);
                    break;
                }
                this.deviceManager.getTransactionManager().sendCommand(
                        buildStartTransactionMap(), responseHandler);
                break;
            case EMVTransactionData:
                // Sends the scheme-dependent values last set by setTerminalParameters, or the
                // field defaults if it has not run.
                inputMap = new EnumMap(Parameter.class);
                transactionManager = this.deviceManager
                        .getTransactionManager();
                inputMap.put(Parameter.Command, Command.EMVTransactionData);
                inputMap.put(Parameter.Command, Command.EMVTransactionData);
                inputMap.put(Parameter.TerminalCapabilities,
                        terminalCapabilities);
                inputMap.put(Parameter.DefaultValueForDDOL, defaultDdol);
                inputMap.put(Parameter.DefaultValueForTDOL, defaultTdol);
                inputMap.put(Parameter.TerminalFloorLimit, terminalFloorLimit);
                inputMap.put(Parameter.ThresholdValue, "00000000");
                inputMap.put(Parameter.TargetPercentage, "00");
                inputMap.put(Parameter.Maximumtargetpercentage, "00");
                inputMap.put(Parameter.TerminalActionCodeDefault,
                        actionCodeDefault);
                inputMap.put(Parameter.TerminalActionCodeDenial,
                        actionCodeDenial);
                inputMap.put(Parameter.TerminalActionCodeOnline,
                        actionCodeOnline);
                inputMap.put(Parameter.OnlinePINBlockFormat, "00");
                inputMap.put(Parameter.OnlinePINBlockKeyLocator, "00010001");
                transactionManager.sendCommand(inputMap, responseHandler);
                break;
            case EMVFinalApplicationSelection:
                // A null entry at applicationIndex falls back to a fixed AID string, so the
                // selection is still sent.
                if (aidList != null) {
                    transactionManager = this.deviceManager
                            .getTransactionManager();
                    ApplicationIdentifier applicationIdentifiers = (ApplicationIdentifier) aidList
                            .get(applicationIndex);
                    inputMap = new EnumMap(Parameter.class);
                    inputMap.put(Parameter.Command,
                            Command.EMVFinalApplicationSelection);
                    if (applicationIdentifiers != null)
                        inputMap.put(Parameter.ApplicationIdentifier,
                                applicationIdentifiers.getAID());
                    else
                        inputMap.put(Parameter.ApplicationIdentifier,
                                "A0000000031010");
                    transactionManager.sendCommand(inputMap, responseHandler);
                }
                break;
            case EMVCompleteTransaction:
                transactionManager = this.deviceManager
                        .getTransactionManager();
                inputMap = buildCompleteTransactionMap();
                transactionManager.sendCommand(inputMap, responseHandler);
                break;
            case DisplayText:
                // Pads the amount line so the currency text lines up. "1250" is 4 characters, so 5
                // spaces go between "AMOUNT " and "INR 12.50". Amounts longer than 9 characters
                // use a fixed prefix instead, and any other displayMode sends nothing.
                if (displayMode.equals("AMOUNT ")) {
                    String spaces = "";
                    if (this.amount.length() <= 9) {
                        for (int i = 1; i <= 9 - this.amount.length(); ++i) {
                            spaces = spaces.concat(" ");
                        }
                        this.deviceManager
                                .getConfigurationManager()
                                .getDisplayControl()
                                .writeText(1, 1, DisplayTextCharset.EMVL1,
                                        stringToHex("AMOUNT " + spaces
                                                + "INR " + withDecimal(this.amount)), responseHandler);
                    } else
                        this.deviceManager
                                .getConfigurationManager()
                                .getDisplayControl()
                                .writeText(1, 1, DisplayTextCharset.EMVL1,
                                        stringToHex("AMOUNT:              INR " + withDecimal(this.amount)), responseHandler);

                } else if (displayMode.equals("PRESS ENTER TO")) {
                    this.deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 3, DisplayTextCharset.EMVL1, stringToHex("PRESS ENTER TO"), responseHandler);
                } else if (displayMode.equals(Variables.MSR_DATA_READ))
                    this.deviceManager.getConfigurationManager().getDisplayControl().writeText(1, 1, DisplayTextCharset.EMVL1, stringToHex(Variables.MSR_DATA_READ), responseHandler);

                break;
            case ConfigureOnlineDOLData:
                this.deviceManager.getConfigurationManager().setOnlineDOL(
                        onlineDolTags, responseHandler);
                break;
            // Sends a fixed raw command string exactly as written.
            case ConfigureUserInterfaceOptions:
                this.deviceManager
                        .getConfigurationManager()
                        .sendRawcommand(
                                "FF810600000675300000000100",
                                responseHandler);
                break;
            case ConfigureAmountDOLData:
                this.deviceManager.getConfigurationManager().setAmountDOL(
                        amountDolTags, responseHandler);
                break;
            case ConfigureResponseDOLData:
                this.deviceManager.getConfigurationManager().setResponseDOL(
                        responseDolTags, responseHandler);
                break;
            case GenerateBeep:
                // Beeps only when displayMode asks for it; with any other mode no reader call is
                // made.
                if (displayMode.equals("Generate Beep Sound")) {
                    this.deviceManager.getConfigurationManager().generateBeep(
                            this.responseHandler);
                }
                break;
            case DisplayControl:
                // Only two modes act, clearing the screen or turning the back light on; any other
                // displayMode sends nothing.
                if (displayMode.equals("Clear Screen")) {
                    this.deviceManager.getConfigurationManager()
                            .getDisplayControl().clearDisplay(responseHandler);
                } else if (displayMode.equals("Enable Back Light")) {
                    this.deviceManager.getConfigurationManager()
                            .getDisplayControl()
                            .enableBackLight(true, responseHandler);
                }
                break;
            case SubmitPublicKey:
                // The post-increment sends publicKeys[stepIndex] and advances the index, so
                // stepIndex counts the keys already sent. An index past the end of the list
                // throws.
                initCount = 0;
                this.deviceManager
                        .getConfigurationManager()
                        .submitPublicKey(
                                (PublicKey) publicKeys.get(this.stepIndex++),
                                responseHandler);
                break;
            case SubmitAIDsList:
                // The whole AID set goes in one call, unlike public keys, which go one per send.
                this.deviceManager.getConfigurationManager().submitAIDList(
                        aidSet, responseHandler);
                break;
            case ClearAIDsList:
                this.deviceManager.getConfigurationManager().clearAIDSList(
                        responseHandler);
                break;
            case ClearPublicKeys:
                this.deviceManager.getConfigurationManager().clearPublicKeys(
                        responseHandler);
                break;
            case ReadCapabilities:
                this.deviceManager.getConfigurationManager()
                        .getDeviceCapabilities(responseHandler);
                break;
        }
    }

    /**
     * Renders each entry as "Key:value" on its own line in the map's iteration order. An empty map
     * gives an empty string, a null value throws NullPointerException, and keys must be Parameter
     * values.
     */
    public String getResponseMap(Map input) {
        StringBuilder response = new StringBuilder();
        response.append("");
        Set set = input.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            if (mapEntry != null) {
                response.append(((Parameter) mapEntry.getKey())
                        .toString()
                        + ":"
                        + mapEntry.getValue().toString() + "\n");
            }
        }
        return response.toString();

    }

    /**
     * Flattens the EMV result into comma-separated "tag|value" pairs. Values in the first block
     * are joined by string concatenation, so a missing tag prints "null"; the optional tags after
     * it print an empty value instead. ApplicationIdentifier must be present, since toString is
     * called on it.
     */
    public String getTagMap(Map map) {
        StringBuilder tagMap = new StringBuilder();
        tagMap.append("");
        tagMap.append("9F26" + "|" + map.get(Parameter.ApplicationCryptogram)
                + ", 9F36" + "|"
                + map.get(Parameter.ApplicationTransactionCounter) + ", 9F27" + "|"
                + map.get(Parameter.CryptogramInformationData) + ", 9F37"
                + "|" + map.get(Parameter.UnpredictableNumber) + ", 9F10" + "|"
                + map.get(Parameter.IssuerApplicationData) + ", 0095" + "|"
                + map.get(Parameter.TerminalVerificationResults)
                + ", 009A" + "|" + map.get(Parameter.TransactionDate)
                + ", 009C" + "|" + map.get(Parameter.TransactionType)
                + ", 9F02" + "|" + map.get(Parameter.AmountAuthorizedNumeric) +
                ", 9F03" + "|" + map.get(Parameter.AmountOtherNumeric) +
                ", 5F2A" + "|" + map.get(Parameter.TransactionCurrencyCode) +
                ", 9F1A" + "|" + map.get(Parameter.TerminalCountryCode) +
                ", 0082" + "|" + map.get(Parameter.ApplicationInterchangeProfile) +
                ", 9F34" + "|" + map.get(Parameter.CardholderVerificationMethodResult) +
                ", 9F33" + "|" + map.get(Parameter.TerminalCapabilities) +
                ", 9F35" + "|" + map.get(Parameter.TerminalType) +
                ", 0098" + "|" + map.get(Parameter.TransactionCertificateHashValue) +
                ", 009B" + "|" +
                map.get(Parameter.TransactionStatusInformation) +
                ", 9F1E" + "|" + map.get(Parameter.InterfaceDeviceSerialNumber) +
                ", 9F09" + "|" + map.get(Parameter.TerminalApplicationVersionNumber) +
                ", 004F" + "|" + map.get(Parameter.ApplicationIdentifier).toString().toUpperCase(Locale.getDefault()) +
                ", 0084" + "|" + map.get(Parameter.DedicatedFileName));

        // A PAN sequence number of "00" is treated as absent and sent empty; other values are
        // trimmed.
        if (map.get(Parameter.PANSequenceNumber) != null && !map.get(Parameter.PANSequenceNumber).equals("00")) {
            tagMap.append(", 5F34" + "|" + map.get(Parameter.PANSequenceNumber).toString().trim());
        } else
            tagMap.append(", 5F34" + "|");
        if (map.get(Parameter.ApplicationLabel) != null) {
            tagMap.append(", 0050" + "|" + map.get(Parameter.ApplicationLabel).toString().trim());
        } else
            tagMap.append(", 0050" + "|");

        if (map.get(Parameter.CardHolderName) != null) {
            // Slashes are removed from the cardholder name before trimming.
            tagMap.append(", 5F20" + "|" + map.get(Parameter.CardHolderName).toString().replace("/", "").trim());
        } else
            tagMap.append(", 5F20" + "|");
        // Encrypted track data goes out only alongside a KSN; without a KSN both tags are sent
        // empty.
        if (map.get(Parameter.KSN) != null) {
            tagMap.append(", 00C0" + "|" + map.get(Parameter.KSN).toString().trim() +
                    ", 00C2" + "|" + map.get(Parameter.EncryptedTrack));
        } else {
            tagMap.append(", 00C0" + "|" +
                    ", 00C2" + "|");
        }
        // A PIN block of sixteen zeros counts as no PIN; in that case 00C1 is empty and 00C7
        // carries the text "null".
        if (map.get(Parameter.OnlinePINBlock) != null && !map.get(Parameter.OnlinePINBlock).toString().equals("0000000000000000") && map.get(Parameter.OnlinePINBlock) != null)
            tagMap.append(", 00C1" + "|" +
                    map.get(Parameter.OnlinePINSMID) +
                    ", 00C7" + "|" +
                    map.get(Parameter.OnlinePINBlock));
        else
            tagMap.append(", 00C1" + "|" +
                    ", 00C7" + "|" + "null");

        return tagMap.toString();
    }

    /**
     * Builds the start input from the current amount and transactionType plus fixed terminal
     * values and the device clock. Any exception, mostly from amount formatting, is logged and
     * turned into a null return, which executeCommand treats as an invalid amount.
     */
    private Map buildStartTransactionMap() {

        Map inputMap;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd");
            inputMap = new EnumMap(Parameter.class);
            inputMap.put(Parameter.Command, Command.EMVStartTransaction);

            inputMap.put(Parameter.TransactionCurrencyCode, "0356");
            inputMap.put(Parameter.TransactionType, transactionType);
            // hexAmount holds the 12-digit decimal form from formatAmount; the binary field below
            // gets the 8-hex-digit form of the same value.
            String hexAmount = formatAmount(amount);
            inputMap.put(Parameter.AmountAuthorizedNumeric, hexAmount);
            inputMap.put(Parameter.AmountAuthorizedBinary, formatHexAmount(amount));
            inputMap.put(Parameter.AmountOtherNumeric, "000000000000"); //Based on Amount Other
            inputMap.put(Parameter.AmountOtherBinary, "00000000"); //Based on Amount Other

            // An EnumMap keeps one value per key, so this fixed date is replaced by today's yyMMdd
            // date put further down.
            inputMap.put(Parameter.TransactionDate, "030507");
            inputMap.put(Parameter.TerminalCountryCode, "0356");
            inputMap.put(Parameter.TerminalCapabilities, "E0F8C8");
            inputMap.put(Parameter.DefaultValueForDDOL, "9F3704");
            inputMap.put(Parameter.AuthorizationResponseCodeList, "59315A3159325A3259335A333030303530313034");
            inputMap.put(Parameter.TerminalConfiguration, "03");
            // Time and date come from the device clock in the default time zone at the moment the
            // map is built.
            inputMap.put(Parameter.TransactionTime, sdf.format(new Date()));
            inputMap.put(Parameter.POSEntryMode, "00");
            inputMap.put(Parameter.MerchantCategoryCode, "0000");
            inputMap.put(Parameter.TerminalIdentification, "0000000000000000");
            inputMap.put(Parameter.TransactionSequenceCounter, "00110321");
            inputMap.put(Parameter.TransactionDate, formatter.format(new Date()));
            inputMap.put(Parameter.TerminalType, "22");
            inputMap.put(Parameter.AdditionalTerminalCapabilities, "6000F0B001");
            inputMap.put(Parameter.ExtraProgressMessageFlag, "01");

            return inputMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while setting the Start transaction input map. The reason may be due to the amount format. " + e);
            return null;
        }
    }

    /**
     * Each issuer field is sent when present and then reset to the text "null", so it is never
     * reused by a later completion. Missing fields get fixed fallbacks, except the scripts, which
     * are simply left out.
     */
    private Map buildCompleteTransactionMap() {

        Map inputMap;
        inputMap = new EnumMap(Parameter.class);
        inputMap.put(Parameter.Command, Command.EMVCompleteTransaction);
        inputMap.put(Parameter.ResultofOnlineProcess, "01");

        if (authResponseCode != null && !authResponseCode.trim().equals("null") && !authResponseCode.trim().equals("")) {
            // The response code goes as the hex of its characters: "00" → "3030".
            inputMap.put(Parameter.AuthorizationResponseCode, stringToHex(authResponseCode));
            authResponseCode = "null";
        } else
            inputMap.put(Parameter.AuthorizationResponseCode, "5A33");
        if (issuerAuthData != null && !issuerAuthData.trim().equals("null") && !issuerAuthData.trim().equals("")) {
            inputMap.put(Parameter.IssuerAuthenticationData, issuerAuthData);
            issuerAuthData = "null";
        } else
            inputMap.put(Parameter.IssuerAuthenticationData, "");
        if (authCode != null && !authCode.trim().equals("null") && !authCode.trim().equals("")) {
            // authCode is hex-encoded and fitted to exactly 12 hex digits: "AB" → "4142" →
            // "000000004142". A six-character code such as "123456" gives "313233343536"
            // unchanged, and longer codes are cut to their first 12 hex digits.
            authCode = stringToHex(authCode);
            if (authCode.length() < 12) {
                while (authCode.length() != 12)
                    authCode = "0" + authCode;
            } else
                authCode = authCode.substring(0, 12);
            inputMap.put(Parameter.AuthorizationCode, authCode);
            authCode = "null";
        } else
            inputMap.put(Parameter.AuthorizationCode, "010203040506");
        if (issuerScript1 != null && !issuerScript1.trim().equals("null") && !issuerScript1.trim().equals("")) {
            // The first four characters of each script are dropped before sending, so a script
            // shorter than four characters makes substring throw.
            inputMap.put(Parameter.IssuerScript1, issuerScript1.substring(4, issuerScript1.length()));
            issuerScript1 = "null";
        }
        if (issuerScript2 != null && !issuerScript2.trim().equals("null") && !issuerScript2.trim().equals("")) {
            inputMap.put(Parameter.IssuerScript2, issuerScript2.substring(4, issuerScript2.length()));
            issuerScript2 = "null";
        }
        return inputMap;
    }

    /**
     * Appends each character's code in lowercase hex with no padding: "A1" → "4131". A character
     * below 0x10 yields one digit and one above 0xFF yields more, so the output length is not
     * always twice the input.
     */
    private static String stringToHex(String str) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
            hex.append(Integer.toHexString((int) (str.charAt(i))));
        return hex.toString();
    }

    public void stopTransaction() {
        // A stop sent this way also raises stopping, so reads asked for before the answer are
        // deferred.
        executeCommand(Command.EMVTransactionStop, responseHandler);
    }

    /**
     * Rebuilds the key and AID collections and queues four steps. ClearAIDsList is on top and is
     * sent now, so the queued order is clear AIDs, clear keys, submit AIDs, then submit public
     * keys from stepIndex 0.
     */
    final void startKeyLoading() {
        initializePublicKeysList();
        initializeAIDsList();
        initStack.clear();
        stepIndex = 0;
        initStack.push(Command.SubmitPublicKey);
        initStack.push(Command.SubmitAIDsList);
        initStack.push(Command.ClearPublicKeys);
        initStack.push(Command.ClearAIDsList);
        // The busy flag stays set until the last key is loaded.
        executeCommand(
                (Command) initStack.peek(),
                responseHandler);
    }

    public static boolean isSecond() {
        return secondFlag;
    }

    public static void setSecond(boolean secondF) {
        secondFlag = secondF;
    }

    @Override
    public void dongleWakeUp() {
        if (backLightPending) {
            displayMode = "";
            try {
                this.deviceManager.getConfigurationManager().getDisplayControl()
                        .enableBackLight(true, responseHandler);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ends a pending activation: the next readCard starts a read instead of initializing again.
     */
    void unregisterDongle(boolean activating) {
        this.activating = activating;
    }

    /**
     * Blocks the calling thread for millis; if interrupted, it logs the interruption and ends the
     * wait early.
     */
    static void holdDisplay(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "Threads are interrupted while locking the screen's display", e);
        }
    }

    /**
     * Hands the wrapper the card number with all but the first and last four digits masked.
     */
    void setMaskedPan(String pan) {
        // Below ten characters no mask is made and the wrapper receives null along with an error
        // toast.
        if (pan.length() < 10) {
            wrapper.toaster("Unable to fetch Card Number. Please Contact Customer Care");
            wrapper.setPan(null);
            return;
        }
        StringBuilder mask = new StringBuilder();
        // The mask length is the PAN length minus 8, so "1234567890123456" becomes
        // "1234XXXXXXXX3456".
        for (int i = 0; i < pan.length() - 8; i++) {
            mask.append("X");
        }
        wrapper.setPan(pan.substring(0, 4) + mask.toString() + pan.substring(pan.length() - 4, pan.length()));
    }

    /**
     * Picks the terminal capabilities, DOL defaults and action codes for the card scheme,
     * identified by the application label or the AID.
     */
    void setTerminalParameters(String applicationLabel, String aid) {
        // Both arguments must be non-null. Checks run in order and the first match wins, by label
        // text or AID prefix, and anything unmatched gets the last set of values.
        String label = applicationLabel.toUpperCase(Locale.getDefault());
        String aidUpper = aid.toUpperCase(Locale.getDefault());
        // The floor limit is reset to eight zeros for every scheme, replacing the starting value
        // "0".
        terminalFloorLimit = "00000000";
        if (label.contains("MASTERCARD") || aidUpper.contains("A000000004") || label.contains("MAESTRO")) {
            terminalCapabilities = "E0F8C8";
            defaultDdol = "9F3704";
            defaultTdol = "9F02065F2A029A039C0195059F3704";
            actionCodeDenial = "0000000000";
            actionCodeOnline = "FC50BCF800";
            actionCodeDefault = "FC50BC2000";
        } else if (label.contains("VISA") || aidUpper.contains("A000000003")) {
            terminalCapabilities = "E0F8C8";
            defaultDdol = "9F3704";
            defaultTdol = "9F1A0295059A039C01";
            actionCodeDenial = "0010000000";
            actionCodeOnline = "DC4004F800";
            actionCodeDefault = "DC4000A800";
        } else if (label.contains("AMERICAN EXPRESS") || aidUpper.contains("A000000025")) {
            terminalCapabilities = "E0B8C8";
            defaultDdol = "9F3704";
            defaultTdol = "9F1A0295059A039C01";
            actionCodeDenial = "0000000000";
            actionCodeOnline = "CC00008000";
            actionCodeDefault = "CC00000000";
        } else if (label.contains("JCB") || aidUpper.contains("A000000065")) {
            terminalCapabilities = "E0B0C8";
            defaultDdol = "9F3704";
            defaultTdol = "9F1A0295059A039C01";
            actionCodeDenial = "0010000000";
            actionCodeOnline = "FFFFFFFFFF";
            actionCodeDefault = "FFFFFFFFFF";
        } else {
            terminalCapabilities = "E0F0C8";
            defaultDdol = "9F3704";
            defaultTdol = "9F1A0295059A039C01";
            actionCodeDenial = "0010000000";
            actionCodeOnline = "FFFFFFFFFF";
            actionCodeDefault = "FFFFFFFFFF";
        }
    }
}
