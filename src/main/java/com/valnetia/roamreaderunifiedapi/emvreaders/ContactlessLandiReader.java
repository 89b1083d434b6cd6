/*
 * Turns contactless and user interface settings into hex command strings and sends each through a
 * new EmvCommandSender using mTimeout, started with shouldSetupConnection() and a
 * LandiCommandHandler wrapping the caller's handler. Input that fails a method's checks is not
 * sent; instead an error response with the command, ResponseCode.Error and
 * ErrorCode.InvalidParameters is posted to the handler through postResponseOnUiThread. The DOL
 * command methods store their lists in the inherited DOL fields before encoding them, so the
 * stored and sent lists agree.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.EnumMap;
import java.util.List;

public abstract class ContactlessLandiReader extends LandiReader {
    @Override
    public void configureContactlessTransactionOptions(Boolean dynamicKernelOption, Boolean internalBypassOption, Boolean expressMsdOption, Boolean emvModeOption, Boolean expressMsdPayPass20Option, Boolean emvModePayPass30Option, Boolean expressMsdAmexOption, Boolean expressMsdJCBOption, Boolean expressMsdDiscoverOption, DeviceResponseHandler handler) {
        // Passes -1 as the maximum amount, which selects the command form without an amount.
        configureContactlessTransactionOptions(dynamicKernelOption, internalBypassOption, expressMsdOption, emvModeOption, expressMsdPayPass20Option, emvModePayPass30Option, expressMsdAmexOption, expressMsdJCBOption, expressMsdDiscoverOption, -1, handler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean dynamicKernelOption, Boolean internalBypassOption, Boolean expressMsdOption, Boolean emvModeOption, Boolean expressMsdPayPass20Option, Boolean emvModePayPass30Option, Boolean expressMsdAmexOption, Boolean expressMsdJCBOption, Boolean expressMsdDiscoverOption, Integer maxCTLSTransactionAmount, DeviceResponseHandler handler) {

        // The amount is written as four hex digits, so 65535 is the largest value that fits;
        // larger values are rejected before anything is sent.
        if(maxCTLSTransactionAmount > 65535)
        {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureContactlessTransaction);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            this.postResponseOnUiThread(handler, response);
            return;
        }

        // Common option byte: dynamic kernel sets 0x40, internal bypass 0x04, express MSD 0x02 and
        // EMV mode 0x01. Example: dynamic kernel plus EMV mode gives 0x41.
        byte commonBitmap = 0;

        if (dynamicKernelOption) {
            commonBitmap |= 1<<6;
        }

        if (internalBypassOption) {
            commonBitmap |= 1<<2;
        }

        if (expressMsdOption) {
            commonBitmap |= 1<<1;
        }

        if (emvModeOption) {
            commonBitmap |= 1<<0;
        }

        // Format option byte: PayPass 2.0 express MSD sets 0x80, PayPass 3.0 EMV mode 0x10, Amex
        // 0x08, JCB 0x04 and Discover 0x01.
        byte formatBitmap = 0;

        if (expressMsdPayPass20Option) {
            formatBitmap |= 1<<7;
        }

        if (emvModePayPass30Option) {
            formatBitmap |= 1<<4;
        }

        if (expressMsdAmexOption) {
            formatBitmap |= 1<<3;
        }

        if (expressMsdJCBOption) {
            formatBitmap |= 1<<2;
        }

        if (expressMsdDiscoverOption) {
            formatBitmap |= 1<<0;
        }

        String commandBody;

        // Any negative amount, -1 included, omits the amount. The & 0x0FF masks turn each byte
        // into 0 to 255, so a set top bit prints as 80. Example: bitmaps 0x41 and 0x80 with amount
        // 5000 give FF81240000044180138800, with length 0004 for the four parameter bytes; without
        // an amount the result is FF8124000002418000.
        if (-1 < maxCTLSTransactionAmount)
        {
            commandBody = String.format("FF8124000004%02X%02X%04X00", (commonBitmap & 0x0FF), (formatBitmap & 0x0FF), maxCTLSTransactionAmount);
        }
        else
        {
            commandBody = String.format("FF8124000002%02X%02X00", (commonBitmap & 0x0FF), (formatBitmap & 0x0FF));
        }
        EmvCommandSender sender = new EmvCommandSender(Command.ConfigureContactlessTransaction, commandBody, mTimeout);
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    /**
     * Keeps the caller's list itself, not a copy, and removes one occurrence each of KSN and
     * EncryptedTrack from it, so the caller's list changes too and must support remove.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(List aList) {
        contactlessOnlineDOL = aList;
        contactlessOnlineDOL.remove(Parameter.KSN);
        contactlessOnlineDOL.remove(Parameter.EncryptedTrack);
    }

    /**
     * Same handling as the online DOL, stored in contactlessResponseDOL.
     */
    @Override
    public void setExpectedContactlessResponseDOL(List aList) {
        contactlessResponseDOL = aList;
        contactlessResponseDOL.remove(Parameter.KSN);
        contactlessResponseDOL.remove(Parameter.EncryptedTrack);
    }

    @Override
    public void setContactlessOnlineDOL(List aList, DeviceResponseHandler handler) {
        // Runs before the command is built: it strips KSN and EncryptedTrack from aList itself, so
        // the list sent to the reader lacks them as well.
        setExpectedContactlessOnlineDOL(aList);
        String commandHex = getConfigureDOLListCommand(Command.ConfigureContactlessOnlineDOLData, aList);
        EmvCommandSender sender = new EmvCommandSender(Command.ConfigureContactlessOnlineDOLData, commandHex, mTimeout);
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    @Override
    public void setContactlessResponseDOL(List aList, DeviceResponseHandler handler) {
        // Same order as the online DOL: the list is stripped before it is encoded.
        setExpectedContactlessResponseDOL(aList);
        String commandHex = getConfigureDOLListCommand(Command.ConfigureContactlessResponseDOLData, aList);
        EmvCommandSender sender = new EmvCommandSender(Command.ConfigureContactlessResponseDOLData, commandHex, mTimeout);
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    @Override
    public void enableContactless(DeviceResponseHandler handler) {
        // Enable and disable differ only in the flag passed to getEnableContactlessCommand and in
        // the Command the response is tagged with.
        String commandHex = getEnableContactlessCommand(true);
        EmvCommandSender sender = new EmvCommandSender(Command.EnableContactless, commandHex, mTimeout);
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    @Override
    public void disableContactless(DeviceResponseHandler handler) {
        String commandHex = getEnableContactlessCommand(false);
        EmvCommandSender sender = new EmvCommandSender(Command.DisableContactless, commandHex, mTimeout);
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    @Override
    public void setUserInterfaceOptions(Integer requestTimeoutSec, LanguageCode languageCode, Byte displayMask, Byte beepMask, DeviceResponseHandler handler) {
        // The timeout is sent in milliseconds as four hex digits, so 65 seconds (65000) is the
        // most accepted and 66 (66000) is rejected. A language code is required and beepMask must
        // be 0 or 1, while displayMask is not checked.
        if (requestTimeoutSec * 1000 > 65535
            || null == languageCode
            || (0 != beepMask && 1 != beepMask)) {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(handler, response);
            return;
        }

        StringBuilder commandBuilder = new StringBuilder();
        // Command layout: this fixed prefix, a two-byte parameter length, the parameter body, then
        // a trailing 00.
        commandBuilder.append("FF810600");

        String commandBody = "";
        commandBody += String.format("%04X", requestTimeoutSec * 1000);     // Timeout
        commandBody += languageCode.getISO689CodeInHex();                   // Language Code
        commandBody += String.format("%02X", displayMask);                  // Display Mask
        commandBody += String.format("%02X", beepMask);                     // Beep Mask
        // The length counts bytes at two hex digits each, so it follows whatever the language code
        // hex adds. Example: 30 seconds encodes as 7530, and the timeout plus the two mask bytes
        // give 4 bytes before the language code's share.
        commandBuilder.append(String.format("%04X", commandBody.length() / 2)); // Parameter length
        commandBuilder.append(commandBody);                                 // Parameter body
        commandBuilder.append("00");                                        // Reserved

        EmvCommandSender sender = new EmvCommandSender(
                Command.ConfigureUserInterfaceOptions,
                commandBuilder.toString(),
                mTimeout
        );
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));
    }

    @Override
    public void setUserInterfaceOptions(Integer requestTimeoutSec, LanguageCode requestLanguageCode, Boolean displayMessage, List languageCodeList, Byte displayPosition, Byte backLightTimeoutSec, Byte displayBackLight, Byte keyboardLight, DeviceResponseHandler handler) {
        // Accepted input: a timeout as in the shorter overload, a non-null language code, no
        // language list or an empty one, keyboardLight 0 or 1, displayBackLight not negative and
        // backLightTimeoutSec 0 or 1; displayPosition is not checked.
        if (requestTimeoutSec * 1000 > 65535
                || null == requestLanguageCode
                || (null != languageCodeList && 0 != languageCodeList.size()) // Not supported
                || (0 != keyboardLight && 1 != keyboardLight)
                || 0 > displayBackLight
                || 4 < keyboardLight
                || (0 != backLightTimeoutSec && 1 != backLightTimeoutSec)) {
            EnumMap<Parameter, Object> response = new EnumMap<Parameter, Object>(Parameter.class);
            response.put(Parameter.Command, Command.ConfigureUserInterfaceOptions);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(handler, response);
            return;
        }

        StringBuilder commandBuilder = new StringBuilder();
        // The last prefix byte, 01 here and 00 in the shorter overload, is the only header
        // difference between the two forms.
        commandBuilder.append("FF810601");

        String commandBody = "";
        commandBody += String.format("%04X", requestTimeoutSec * 1000);     // Timeout
        commandBody += requestLanguageCode.getISO689CodeInHex();            // Language Code
        commandBody += String.format("%02X", null == languageCodeList ? 0 : languageCodeList.size()); // Number of languages
        if (null != languageCodeList) {
            for (Object listedLanguage : languageCodeList) {
                commandBody += ((LanguageCode) listedLanguage).getISO689CodeInHex(); // List of languages
            }
        }

        // Body order after the language fields is: display message flag as 01 or 00, display
        // position, back light, keyboard light, then back light timeout, which differs from the
        // parameter order.
        commandBody += displayMessage ? "01" : "00";
        commandBody += String.format("%02X", displayPosition);
        commandBody += String.format("%02X", displayBackLight);
        commandBody += String.format("%02X", keyboardLight);
        commandBody += String.format("%02X", backLightTimeoutSec);

        // With no language list the body is 8 bytes plus the language code's bytes: 2 for the
        // timeout, 1 for the count (00) and 5 single-byte options.
        commandBuilder.append(String.format("%04X", commandBody.length() / 2));    // Parameter length
        commandBuilder.append(commandBody);     // Parameter body
        commandBuilder.append("00");            // Reserved

        EmvCommandSender sender = new EmvCommandSender(
                Command.ConfigureUserInterfaceOptions,
                commandBuilder.toString(),
                mTimeout
        );
        sender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, handler));

    }
}
