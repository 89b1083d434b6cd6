/*
 * Turns the card reader's asynchronous progress and response callbacks into screen prompts,
 * results written to `reader.wrapper`, and the next reader command to send. `onProgress` maps
 * progress messages to toasts or a fallback request. `onResponse` first starts any card read that
 * was put off while a stop was pending. It then handles a failed answer by cleaning up and sending
 * a stop, or handles a good answer by the command it answers. All state lives on the shared
 * `reader` object: the `readCardStack`, `initStack` and `stopStack` command sequences,
 * `displayMode`, which chains display steps, and the pending tag string carried from transaction
 * data to completion.
 */
package galritro;

import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * Has no state of its own beyond the `reader` reference, so each callback acts only on that
 * object's fields and its `wrapper`.
 */
final class ReaderResponseHandler implements DeviceResponseHandler {

    /**
     * Read and written by every callback; the stacks, `displayMode` and pending values held here
     * are the only link between one answer and the next.
     */
    private RI reader;

    private ReaderResponseHandler(RI reader) {

        this.reader = reader;
    }

    // Entry point used by RI to create the handler.
    ReaderResponseHandler(RI reader, byte unused) {
        // The byte argument is ignored; it only gives this constructor a signature different from
        // the private one it delegates to.
        this(reader);
    }

    @Override
    public final void onProgress(ProgressMessage message, String propText) {
        if (message != null) {
            switch (message) {
                case CardInserted:
                    reader.wrapper.toaster("ICC Card Inserted");
                    break;
                case PleaseInsertCard:
                    reader.wrapper.toaster("Please Insert/Swipe Card Now");
                    break;
                case PleaseRemoveCard:
                    // Asking for card removal shows no toast.
                    break;
                case SwipeErrorReswipeMagStripe:
                    reader.wrapper.toaster("Bad Swipe. Please Swipe Again");
                    break;
                case ICCErrorSwipeCard:
                    // A chip read error that asks for a swipe is passed to the wrapper's fallback
                    // handling instead of a toast.
                    reader.wrapper.fallback();
                    break;
                default:
                    // Unlisted messages show a toast only when their text contains that marker;
                    // the rest are silent.
                    if (propText.contains("c003")) {
                        reader.wrapper.toaster("Waiting For PIN");
                    }
                    break;
            }
        }
    }

    @Override
    public final void onResponse(Map responseData) {
        // Command and response code are read unchecked from the raw map, so an unexpected value
        // type would fail these casts.
        Command command = (Command) responseData.get(Parameter.Command);
        ResponseCode responseCode = (ResponseCode) responseData.get(Parameter.ResponseCode);
        // Any answer ends the wait for a stop's answer; a read asked for meanwhile starts once
        // this answer has been handled.
        if (reader.stopping) {
            reader.stopping = false;
            // The amount is copied to a final local and the field cleared before posting, so the
            // Runnable starts a read for it once and a later answer cannot start it again.
            final String amount = reader.deferredAmount;
            reader.deferredAmount = null;
            if (amount != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        reader.readCard(amount);
                    }
                });
            }
        }
        // Stays null when the answer has no type; only the `EMVStartTransaction` branch compares
        // it, and a null there matches none of its three branches.
        ResponseType responseType = null;
        if (responseData.get(Parameter.ResponseType) != null) {
            responseType = (ResponseType) responseData.get(Parameter.ResponseType);
        }
        // A failed answer is handled wholly in this block and returns before the per-command
        // switch.
        if (responseCode == ResponseCode.Error) {
            ErrorCode errorCode = (ErrorCode) responseData.get(Parameter.ErrorCode);
            reader.wrapper.setRefund(false);
            if (errorCode != null) {
                if (!errorCode.equals(ErrorCode.CardReaderNotConnected)) {
                    // Every error code except `CardReaderNotConnected` gets this call; a missing
                    // error code skips it.
                    RI.setSecond(false);
                }
                // `ReaderTimeout` and `TimeoutExpired` show the same text; codes not listed show
                // nothing here, though the command checks below may still toast.
                switch (errorCode) {
                    case ReaderTimeout:
                        reader.wrapper.toaster("Timeout");
                        break;
                    case UnknownError:
                        reader.wrapper.toaster("Unknown Error");
                        break;
                    case TimeoutExpired:
                        reader.wrapper.toaster("Timeout");
                        break;
                    case CommandCancelledUponReceiptOfACancelWaitCommand:
                        reader.wrapper.toaster("Transaction Cancelled. Please Try Again.");
                        break;
                    case CardReaderGeneralError:
                        reader.wrapper.toaster("Card Read Failed");
                        break;
                    case NonEMVCardOrCardError:
                        reader.wrapper.toaster("Card Removed/Error");
                        break;
                    case ApplicationBlocked:
                        reader.wrapper.toaster("Application Blocked");
                        break;
                    case CardBlocked:
                        reader.wrapper.toaster("Card Blocked Or No EMV Apps");
                        break;
                    case CardExpired:
                        reader.wrapper.toaster("Card Expired");
                        break;
                    case CardNotYetValid:
                        reader.wrapper.toaster("Card Not Yet Valid");
                        break;
                    default:
                        break;
                }
            }
            // A failure during any of the three read steps gets a second toast; only
            // `CommandNotValidAtThisPoint` asks for card removal.
            if (command == Command.EMVStartTransaction || command == Command.EMVFinalApplicationSelection || command == Command.EMVTransactionData) {
                RI.holdDisplay(1000);
                if (errorCode == ErrorCode.CommandNotValidAtThisPoint) {
                    reader.wrapper.toaster("Not Accepted. Please Remove The Card");
                } else {
                    reader.wrapper.toaster("Transaction Cancelled");
                }
            } else if (command == Command.EMVCompleteTransaction) {
                RI.holdDisplay(1000);
                // The tag string saved from `EMVTransactionData` gets an `E2` response-code pair
                // appended before it is cleared, so a later completion cannot reuse it.
                reader.wrapper.setCompleteTransactionTlvMap(reader.pendingMessage + ",responseCode|E2");
                reader.wrapper.setTransactionCertificate("null");
                reader.pendingMessage = null;
                reader.wrapper.toaster("Terminated");
            }
            // Each failure reports a false status and confirms, then empties the read and stop
            // sequences so no queued step runs; `initStack` is left as is.
            reader.wrapper.setStatus(false);
            reader.wrapper.completeConfirm(reader.wrapper);
            reader.readCardStack.clear();
            reader.stopStack.clear();
            // A stop command is sent only when the response carried an error code, and not for a
            // failed stop itself (a reader that is gone would fail each stop again).
            if (errorCode != null && command != Command.EMVTransactionStop) {
                reader.executeCommand(Command.EMVTransactionStop, reader.responseHandler);
            }
            return;
        }
        switch (command) {
            case DisplayText:
                // Exact string matches, trailing space included. Example chain: a `GenerateBeep`
                // answer sets `"AMOUNT "` and sends `DisplayText`; that answer sets `"PRESS ENTER
                // TO"` and sends `DisplayText` again; that answer clears the mode and sends
                // `KeyPadControl`.
                if (reader.displayMode.equals("AMOUNT ")) {
                    reader.displayMode = "PRESS ENTER TO";
                    reader.executeCommand(Command.DisplayText, reader.responseHandler);
                } else if (reader.displayMode.equals("PRESS ENTER TO")) {
                    reader.displayMode = "";
                    reader.executeCommand(Command.KeyPadControl, reader.responseHandler);
                } else if (reader.displayMode.equals(Variables.MSR_DATA_READ)) {
                    // A swiped card goes to the gateway once the reader has shown it, so a PIN
                    // prompt the gateway asks for never goes out while this answer is owed.
                    reader.displayMode = "";
                    reader.wrapper.completeCardRead(reader.wrapper);
                }
                break;
            case KeyPadControl:
                // PIN block and KSN are stored only when present, but `returnPin` is called either
                // way and a stop always follows.
                if (responseData.get(Parameter.EncryptedIsoPinBlock) != null) {
                    reader.wrapper.setPin(responseData.get(Parameter.EncryptedIsoPinBlock).toString());
                }
                if (responseData.get(Parameter.KSN) != null) {
                    reader.wrapper.setPinksn(responseData.get(Parameter.KSN).toString());
                }
                reader.wrapper.returnPin(reader.wrapper);
                reader.executeCommand(Command.EMVTransactionStop, reader.responseHandler);
                break;
            case ReadCapabilities:
                // `requestCount` at 100 marks that the previous answer had no serial number.
                // Example: an answer without a serial sets it to 100 and unregisters; the next
                // answer with a serial then resets it to 0, warns and stops instead of storing
                // that serial.
                try {
                    if (responseData.get(Parameter.InterfaceDeviceSerialNumber) != null) {
                        if (reader.requestCount != 100) {
                            // Stored trimmed and upper-cased with the default locale, in both
                            // `dongleSN` and `wrapper.dongleID`.
                            reader.dongleSN = responseData.get(Parameter.InterfaceDeviceSerialNumber).toString().trim().toUpperCase(Locale.getDefault());
                            reader.wrapper.dongleID = reader.dongleSN;
                        } else {
                            reader.requestCount = 0;
                            RI.setSecond(false);
                            reader.wrapper.largeToaster("Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now");
                            reader.executeCommand(Command.EMVTransactionStop, reader.responseHandler);
                        }
                    } else {
                        reader.requestCount = 100;
                        RI.setSecond(false);
                        reader.unregisterDongle(false);
                        reader.wrapper.largeToaster("Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now");
                    }
                } catch (Exception e) {
                    // A failure while reading the serial is only logged; handling goes on with
                    // whatever `dongleSN` already holds.
                    RI.logger.log(Level.SEVERE, "Unable to fetch the dongle serial number", e);
                }
                // Marks the reader uninitialized only when no serial is known; a serial kept from
                // an earlier answer leaves the flag alone.
                if (reader.dongleSN == null) {
                    reader.initialized = false;
                }
                // During activation the ID is returned even when null, and key loading starts.
                // During `activating` the ID is returned only if known, then the dongle is
                // unregistered and a read starts with the saved amount. Otherwise nothing more
                // happens.
                if (reader.wrapper.isDongleActivation()) {
                    reader.wrapper.setDongleActivation(false);
                    reader.wrapper.returnDongleID(reader.dongleSN);
                    reader.startKeyLoading();
                    return;
                } else if (reader.activating) {
                    if (reader.dongleSN != null) {
                        reader.wrapper.returnDongleID(reader.dongleSN);
                    }
                    reader.unregisterDongle(false);
                    reader.readCard(reader.amount);
                    return;
                } else {
                    return;
                }
            case GenerateBeep:
                if (reader.displayMode.equals("Generate Beep Sound")) {
                    reader.displayMode = "AMOUNT ";
                    reader.executeCommand(Command.DisplayText, reader.responseHandler);
                    return;
                }
                return;
            case SubmitPublicKey:
                // While `stepIndex` is below the key count, the top of `initStack` is sent again
                // without being popped.
                if (reader.stepIndex < reader.publicKeys.size()) {
                    if (!reader.initStack.isEmpty()) {
                        reader.executeCommand(reader.initStack.peek(), reader.responseHandler);
                        return;
                    }
                    return;
                }
                // Once stepIndex reaches publicKeys.size(), loading is reported as done, the
                // remaining init commands are dropped and the busy flag is released.
                reader.wrapper.toaster("Public Keys Were Loaded Successfully");
                reader.initStack.clear();
                RI.setSecond(false);
                return;
            case EMVStartTransaction:
                // This pop drops the start-transaction entry; the branches below may pop further.
                reader.readCardStack.pop();
                // Swiped-card data: every field is stored even when absent, so a missing value
                // overwrites the wrapper's value with null.
                if (responseType == ResponseType.MAGNETIC_CARD_DATA) {
                    String expDate = null;
                    if (responseData.get(Parameter.CardExpDate) != null) {
                        expDate = responseData.get(Parameter.CardExpDate).toString();
                    }
                    reader.wrapper.setExpdate(expDate);
                    reader.encryptedPan = null;
                    String pan = null;
                    if (responseData.get(Parameter.Last4PANDigits) != null) {
                        reader.encryptedPan = responseData.get(Parameter.Last4PANDigits).toString();
                    }
                    if (responseData.get(Parameter.PAN) != null) {
                        pan = responseData.get(Parameter.PAN).toString();
                    }
                    // `encryptedPan` takes `Last4PANDigits` when given, else the last four
                    // characters of the PAN, e.g. PAN "1234567890123456" gives "3456"; with
                    // neither, only a warning toast is shown.
                    if (reader.encryptedPan == null) {
                        if (pan == null) {
                            reader.wrapper.toaster("Unable To Fetch The Card No. Please Make Payment And Contact Customer Care in Case of Transaction Failure.");
                        } else {
                            reader.encryptedPan = pan.substring(pan.length() - 4);
                        }
                    }
                    if (pan != null) {
                        reader.setMaskedPan(pan);
                    }
                    String cardHolderName = null;
                    if (responseData.get(Parameter.CardHolderName) != null) {
                        // Slashes are removed before trimming, e.g. "DOE/JANE " becomes "DOEJANE".
                        cardHolderName = responseData.get(Parameter.CardHolderName).toString().replace("/", "").trim();
                    }
                    reader.wrapper.setName(cardHolderName);
                    String track2 = null;
                    if (responseData.get(Parameter.EncryptedTrack) != null) {
                        track2 = responseData.get(Parameter.EncryptedTrack).toString().trim();
                    }
                    reader.wrapper.setTrack2(track2);
                    String ksn = null;
                    if (responseData.get(Parameter.KSN) != null) {
                        ksn = responseData.get(Parameter.KSN).toString().trim();
                    }
                    reader.wrapper.setTrackksn(ksn);

                    reader.wrapper.setPosEntryMode("021");
                    reader.wrapper.toaster("Card Read Successfully");
                    // The swipe ends the read sequence; the `DisplayText` answer, seeing
                    // `MSR_DATA_READ`, is what calls `completeCardRead`.
                    reader.readCardStack.clear();
                    reader.displayMode = Variables.MSR_DATA_READ;
                    reader.executeCommand(Command.DisplayText, reader.responseHandler);
                } else if (responseType == ResponseType.CONTACT_AMOUNT_DOL) {
                    String label = (String) responseData.get(Parameter.ApplicationLabel);
                    String aid = (String) responseData.get(Parameter.ApplicationIdentifier);
                    reader.setTerminalParameters(label, aid);
                    // With the earlier pop, three entries are removed here, so the command now on
                    // top is sent next and the steps in between are skipped.
                    reader.readCardStack.pop();
                    reader.readCardStack.pop();
                    reader.executeCommand(reader.readCardStack.peek(), reader.responseHandler);
                } else if (responseType == ResponseType.LIST_OF_AIDS) {
                    // Each AID's text is split on commas and its second field kept as the label
                    // shown for selection. Nothing is sent next; the read continues only once the
                    // wrapper reports the choice.
                    reader.tagList.clear();
                    reader.aidList = (List) responseData.get(Parameter.ListOfApplicationIdentifiers);
                    int i = 0;
                    int len = reader.aidList.size();
                    while (i < len) {
                        reader.tagList.add(((ApplicationIdentifier) reader.aidList.get(i)).toString().split(",")[1]);
                        i++;
                    }
                    reader.wrapper.selectApplication(reader.tagList);
                    reader.readCardStack.pop();
                }
                // Runs for every start-transaction answer, including a type none of the branches
                // handle.
                RI.setSecond(false);
                return;
            case EMVFinalApplicationSelection:
                String aid = (String) responseData.get(Parameter.ApplicationIdentifier);
                // Pairs the label the user picked, by `applicationIndex` into `tagList`, with the
                // AID the reader returned.
                reader.setTerminalParameters((String) reader.tagList.get(reader.applicationIndex), aid);
                reader.readCardStack.pop();
                reader.executeCommand(reader.readCardStack.peek(), reader.responseHandler);
                break;
            case EMVTransactionData:
                reader.aidList = null;
                // The preferred name wins over the label; either is skipped when missing or blank.
                if (!(responseData.get(Parameter.ApplicationPreferredName) == null || responseData.get(Parameter.ApplicationPreferredName).toString().trim().equals(""))) {
                    reader.wrapper.toaster(responseData.get(Parameter.ApplicationPreferredName).toString().trim() + " Application Selected");
                } else if (!(responseData.get(Parameter.ApplicationLabel) == null || responseData.get(Parameter.ApplicationLabel).toString().trim().equals(""))) {
                    reader.wrapper.toaster(responseData.get(Parameter.ApplicationLabel).toString().trim() + " Application Selected");
                }
                // Only these two exact CID strings take the card-read path; any other value, or
                // none, goes to the declined branch.
                if ((responseData.get(Parameter.CryptogramInformationData) != null && responseData.get(Parameter.CryptogramInformationData).toString().equals("80")) || (responseData.get(Parameter.CryptogramInformationData) != null && responseData.get(Parameter.CryptogramInformationData).toString().equals("82"))) {
                    if (responseData.get(Parameter.CardholderVerificationMethodResult) != null) {
                        // The CVM result is upper-cased before `CheckCardType.check` sets whether
                        // the card needs a signature.
                        reader.wrapper.setSignatureCard(CheckCardType.check(responseData.get(Parameter.CardholderVerificationMethodResult).toString().toUpperCase(Locale.getDefault())));
                    }
                    if (responseData.get(Parameter.CardHolderName) != null) {
                        reader.wrapper.setName(responseData.get(Parameter.CardHolderName).toString().replace("/", "").trim());
                    }
                    if (responseData.get(Parameter.ApplicationExpirationDate) != null) {
                        // Keeps the first four characters of the expiration date.
                        reader.wrapper.setExpdate(responseData.get(Parameter.ApplicationExpirationDate).toString().substring(0, 4));
                    }
                    if (responseData.get(Parameter.PAN) != null) {
                        // Keeps the PAN up to its first "F", e.g. "123456789012F" gives
                        // "123456789012".
                        String cardNo = responseData.get(Parameter.PAN).toString().split("F")[0].trim();
                        reader.setMaskedPan(cardNo);
                    }
                    if (responseData.get(Parameter.ApplicationIdentifier) != null) {
                        aid = responseData.get(Parameter.ApplicationIdentifier).toString();
                    } else {
                        aid = "";
                    }
                    // Absent tags render as "null," in the tag string; replacing those leaves
                    // empty fields instead.
                    String pendingMessage = reader.getTagMap(responseData).replaceAll("null,", ",");
                    // The tag string is kept for completion only when the AID contains one of the
                    // three listed prefixes; it is passed to `setTlv` in every case.
                    if (!(aid == null || (!aid.contains("A000000025") && !aid.contains("A000000524") && !aid.contains("A000000152")))) {
                        reader.pendingMessage = pendingMessage;
                    }
                    reader.wrapper.setTlv(pendingMessage);
                    reader.wrapper.setPosEntryMode("051");
                    reader.wrapper.completeCardRead(reader.wrapper);
                    reader.wrapper.toaster("Card Read Successfully");
                } else {
                    // Declined: a false status is confirmed and the transaction is stopped.
                    reader.wrapper.setStatus(false);
                    reader.wrapper.completeConfirm(reader.wrapper);
                    RI.holdDisplay(1500);
                    reader.wrapper.toaster("Declined");
                    reader.readCardStack.clear();
                    reader.executeCommand(Command.EMVTransactionStop, reader.responseHandler);
                }
                // The read sequence ends after transaction data whichever branch ran.
                reader.readCardStack.clear();
                break;
            case EMVCompleteTransaction:
                // Only a Success answer sets status: CID "40" approves and stores the cryptogram,
                // or "" without one; any other CID declines with an `E1` pair appended to the
                // saved tag string.
                if (responseData.get(Parameter.ResponseCode) == ResponseCode.Success) {
                    if (responseData.get(Parameter.CryptogramInformationData) != null && responseData.get(Parameter.CryptogramInformationData).toString().equals("40")) {
                        reader.wrapper.setStatus(true);
                        reader.wrapper.setTransactionCertificate(responseData.get(Parameter.ApplicationCryptogram) != null ? responseData.get(Parameter.ApplicationCryptogram).toString() : "");
                    } else {
                        reader.wrapper.setStatus(false);
                        RI.holdDisplay(1500);
                        reader.wrapper.toaster("Declined");
                        reader.wrapper.setCompleteTransactionTlvMap(reader.pendingMessage + ",responseCode|E1");
                    }
                    reader.pendingMessage = null;
                }
                // Confirmation happens for every completion answer, then the next step of the stop
                // sequence is sent.
                reader.wrapper.completeConfirm(reader.wrapper);
                reader.stopStack.pop();
                reader.executeCommand(reader.stopStack.peek(), reader.responseHandler);
                break;
            case EMVTransactionStop:
                // A stop answer ends every sequence: all three stacks are emptied so no queued
                // command is sent afterwards.
                reader.optionalDolSkipped = true;
                RI.holdDisplay(1500);
                reader.stopStack.clear();
                reader.readCardStack.clear();
                reader.initStack.clear();
                break;
            case DisplayControl:
                // Start of the display chain: `"Clear Screen"` leads to `"Enable Back Light"` with
                // another `DisplayControl`, and then to `"Generate Beep Sound"` with
                // `GenerateBeep`, whose answer continues in the `GenerateBeep` case.
                if (reader.displayMode.equals("Clear Screen")) {
                    reader.displayMode = "Enable Back Light";
                    reader.executeCommand(Command.DisplayControl, reader.responseHandler);
                    return;
                } else if (reader.displayMode.equals("Enable Back Light")) {
                    reader.displayMode = "Generate Beep Sound";
                    reader.executeCommand(Command.GenerateBeep, reader.responseHandler);
                    return;
                } else {
                    return;
                }
            default:
                // Any other command advances both the read and init sequences: each non-empty
                // stack drops its finished top, and its new top, if any, is sent, so one answer
                // can send two commands.
                if (!reader.readCardStack.isEmpty()) {
                    reader.readCardStack.pop();
                    if (!reader.readCardStack.isEmpty()) {
                        reader.executeCommand(reader.readCardStack.peek(), reader.responseHandler);
                    }
                }
                if (!reader.initStack.isEmpty()) {
                    reader.initStack.pop();
                    if (!reader.initStack.isEmpty()) {
                        reader.executeCommand(reader.initStack.peek(), reader.responseHandler);
                    }
                }
                break;
        }
    }
}
