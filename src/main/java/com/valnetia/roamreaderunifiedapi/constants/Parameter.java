/*
 * Each constant holds what is needed to build or read one tagged value: a numeric tag, byte-length
 * bounds, an EMV format and a proprietary flag. getEnum goes from a tag to a constant, and getTag
 * or getTagString go back. getMinLegth and getMaxLegth bound the size of a value. Constants with
 * tag 0 stand for parsed results rather than wire elements.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Keys of the command and response maps. EMV data elements carry their tag, their length bounds in
 * bytes and their format; proprietary elements use private-class DF tags of this reader family.
 * Response items that the reader never sends as a tag have tag 0.
 */
public enum Parameter {
    /** EMV data elements **/
    AcquirerIdentifier(0x9F01L, 6, 6, ValueFormat.NUMERIC, false),
    AdditionalTerminalCapabilities(0x9F40L, 5, 5, ValueFormat.BINARY, false),
    /**
     * The amount as 4 binary bytes under the one-byte tag 81; the numeric form below uses the
     * two-byte tag 9F02.
     */
    AmountAuthorizedBinary(0x81L, 4, 4, ValueFormat.BINARY, false),
    /**
     * Format n packs two digits per byte, so 6 bytes hold 12 digits: 1234 minor units travel as
     * 000000001234.
     */
    AmountAuthorizedNumeric(0x9F02L, 6, 6, ValueFormat.NUMERIC, false),
    AmountOtherBinary(0x9F04L, 4, 4, ValueFormat.BINARY, false),
    AmountOtherNumeric(0x9F03L, 6, 6, ValueFormat.NUMERIC, false),
    AmountReferenceCurrency(0x9F3AL, 4, 4, ValueFormat.BINARY, false),
    ApplicationCryptogram(0x9F26L, 8, 8, ValueFormat.BINARY, false),
    ApplicationEffectiveDate(0x5F25L, 3, 3, ValueFormat.NUMERIC, false),
    ApplicationExpirationDate(0x5F24L, 3, 3, ValueFormat.NUMERIC, false),
    /**
     * Bounds of 5 and 16 bytes make isVariableLength true; a fixed entry such as
     * ApplicationCryptogram, 8 to 8, gives false.
     */
    ApplicationIdentifier(0x4FL, 5, 16, ValueFormat.BINARY, false),
    ApplicationInterchangeProfile(0x82L, 2, 2, ValueFormat.BINARY, false),
    ApplicationLabel(0x50L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    ApplicationPreferredName(0x9F12L, 1, 16, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    ApplicationTransactionCounter(0x9F36L, 2, 2, ValueFormat.BINARY, false),
    AuthorizationCode(0x89L, 6, 6, ValueFormat.ALPHANUMERIC, false),
    AuthorizationResponseCode(0x8AL, 2, 2, ValueFormat.ALPHANUMERIC, false),
    CardholderVerificationMethodList(0x8EL, 10, 252, ValueFormat.BINARY, false),
    CardholderVerificationMethodResult(0x9F34L, 3, 3, ValueFormat.BINARY, false),
    CardHolderName(0x5F20L, 2, 26, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    CardRiskManagementDOL1(0x8CL, 1, 252, ValueFormat.BINARY, false),
    CryptogramInformationData(0x9F27L, 1, 1, ValueFormat.BINARY, false),
    DedicatedFileName(0x84L, 5, 16, ValueFormat.BINARY, false),
    InterfaceDeviceSerialNumber(0x9F1EL, 8, 8, ValueFormat.ALPHANUMERIC, false),
    IssuerApplicationData(0x9F10L, 1, 32, ValueFormat.BINARY, false),
    IssuerAuthenticationData(0x91L, 8, 16, ValueFormat.BINARY, false),
    IssuerScript1(0x71L, 1, 255, ValueFormat.BINARY, false),
    IssuerScript2(0x72L, 1, 255, ValueFormat.BINARY, false),
    MerchantCategoryCode(0x9F15L, 2, 2, ValueFormat.NUMERIC, false),
    MerchantIdentifier(0x9F16L, 15, 15, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, false),
    /**
     * Format cn holds two digits per byte, left-justified and padded with F nibbles, so a 16-digit
     * PAN fills 8 of the at most 10 bytes.
     */
    PAN(0x5AL, 1, 10, ValueFormat.COMPRESSED_NUMERIC, false),
    PANSequenceNumber(0x5F34L, 1, 1, ValueFormat.NUMERIC, false),
    POSEntryMode(0x9F39L, 1, 1, ValueFormat.NUMERIC, false),
    TerminalApplicationVersionNumber(0x9F09L, 2, 2, ValueFormat.BINARY, false),
    TerminalCapabilities(0x9F33L, 3, 3, ValueFormat.BINARY, false),
    TerminalCountryCode(0x9F1AL, 2, 2, ValueFormat.NUMERIC, false),
    TerminalFloorLimit(0x9F1BL, 4, 4, ValueFormat.BINARY, false),
    TerminalIdentification(0x9F1CL, 8, 8, ValueFormat.ALPHANUMERIC, false),
    TerminalRiskManagementData(0x9F1DL, 1, 8, ValueFormat.BINARY, false),
    TerminalType(0x9F35L, 1, 1, ValueFormat.NUMERIC, false),
    TerminalVerificationResults(0x95L, 5, 5, ValueFormat.BINARY, false),
    Track2EquivalentData(0x57L, 1, 19, ValueFormat.BINARY, false),
    TransactionCertificateHashValue(0x98L, 20, 20, ValueFormat.BINARY, false),
    TransactionCurrencyCode(0x5F2AL, 2, 2, ValueFormat.NUMERIC, false),
    TransactionCurrencyExponent(0x5F36L, 1, 1, ValueFormat.NUMERIC, false),
    TransactionDate(0x9AL, 3, 3, ValueFormat.NUMERIC, false),
    TransactionReferenceCurrency(0x9F3CL, 2, 2, ValueFormat.NUMERIC, false),
    TransactionReferenceCurrencyExponent(0x9F3DL, 1, 1, ValueFormat.NUMERIC, false),
    TransactionSequenceCounter(0x9F41L, 2, 4, ValueFormat.NUMERIC, false),
    TransactionStatusInformation(0x9BL, 2, 2, ValueFormat.BINARY, false),
    TransactionTime(0x9F21L, 3, 3, ValueFormat.NUMERIC, false),
    TransactionType(0x9CL, 1, 1, ValueFormat.NUMERIC, false),
    UnpredictableNumber(0x9F37L, 4, 4, ValueFormat.BINARY, false),

    /** Proprietary data elements **/
    AcquirerExclusionList(0xDF01L, 1, 252, ValueFormat.BINARY, true),
    /**
     * The proprietary tags run from DF01 to DF22 and then DF8225 and DF8226. Each passes true as
     * its last argument, so isProprietary tells them apart from the EMV group above.
     */
    AlternateMessageForRemoveCardPrompt(0xDF02L, 1, 32, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    AmountOfLasttransactionWithSameCard(0xDF03L, 6, 6, ValueFormat.NUMERIC, true),
    AuthorizationResponseCodeList(0xDF04L, 2, 40, ValueFormat.ALPHANUMERIC, true),
    CardIsInTheHotlist(0xDF05L, 1, 1, ValueFormat.BINARY, true),
    ContactlessSignatureCheckResult(0xDF06L, 1, 1, ValueFormat.BINARY, true),
    CVMOUTresult(0xDF07L, 3, 3, ValueFormat.BINARY, true),
    DefaultValueForDDOL(0xDF08L, 1, 252, ValueFormat.BINARY, true),
    DefaultValueForTDOL(0xDF09L, 1, 252, ValueFormat.BINARY, true),
    ExtraProgressMessageFlag(0xDF0AL, 1, 1, ValueFormat.BINARY, true),
    MACDOL(0xDF0BL, 1, 252, ValueFormat.BINARY, true),
    MACData(0xDF0CL, 1, 255, ValueFormat.BINARY, true),
    MACInitialisationVector(0xDF0DL, 8, 8, ValueFormat.BINARY, true),
    MasterSessionKeyLocator(0xDF0EL, 1, 1, ValueFormat.BINARY, true),
    Maximumtargetpercentage(0xDF0FL, 1, 1, ValueFormat.BINARY, true),
    OnlinePINBlock(0xDF10L, 8, 8, ValueFormat.BINARY, true),
    OnlinePINBlockFormat(0xDF11L, 1, 1, ValueFormat.BINARY, true),
    OnlinePINBlockKeyLocator(0xDF12L, 4, 4, ValueFormat.BINARY, true),
    OnlinePINSMID(0xDF13L, 10, 10, ValueFormat.BINARY, true),
    OverallContactlessTransactionLimit(0xDF14L, 6, 6, ValueFormat.NUMERIC, true),
    PINEntryDisplayPromptString(0xDF15L, 1, 32, ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS, true),
    ResultofOnlineProcess(0xDF16L, 1, 1, ValueFormat.BINARY, true),
    RetryConfigurationFlag(0xDF17L, 1, 1, ValueFormat.BINARY, true),
    TargetPercentage(0xDF18L, 1, 1, ValueFormat.BINARY, true),
    TerminalActionCodeDefault(0xDF19L, 5, 5, ValueFormat.BINARY, true),
    TerminalActionCodeDenial(0xDF1AL, 5, 5, ValueFormat.BINARY, true),
    TerminalActionCodeOnline(0xDF1BL, 5, 5, ValueFormat.BINARY, true),
    TerminalConfiguration(0xDF1CL, 1, 1, ValueFormat.BINARY, true),
    TerminalDecisionafterGenerateAC(0xDF1DL, 1, 1, ValueFormat.BINARY, true),
    ThresholdValue(0xDF1EL, 4, 4, ValueFormat.BINARY, true),
    TransactionClass(0xDF1FL, 1, 1, ValueFormat.BINARY, true),
    TransactionForcedOnline(0xDF20L, 1, 1, ValueFormat.BINARY, true),
    VerificationonlyTransactionFlag(0xDF21L, 1, 1, ValueFormat.BINARY, true),
    WrapperforIssuerScriptTagWithIncorrectLength(0xDF22L, 1, 255, ValueFormat.BINARY, true),
    /**
     * Three-byte tags such as DF8225 still fit in the long tag field, and getTagString gives
     * "DF8225".
     */
    KSN(0xDF8225L, 10, 10, ValueFormat.BINARY, true),
    EncryptedTrack(0xDF8226L, 1, 1024, ValueFormat.BINARY, true),

    /** Response items **/
    BatteryLevel,
    /**
     * From BatteryLevel on, constants use the no-argument constructor, so getTag returns 0,
     * getTagString returns "" and getEnum never returns them.
     */
    CardExpDate,
    CardType,
    Command,
    EMVTLVData,
    EncryptedIsoPinBlock,
    ErrorCode,
    ErrorDetails,
    FormatID,
    Last4PANDigits,
    ListOfApplicationIdentifiers,
    PackedEncryptedTrack,
    PartialTrackData,
    RawResponse,
    ReaderVersion,
    ReaderVersionInfo,
    ResponseCode,
    ResponseType,
    SystemCountAPDUFailForChipCards,
    SystemCountAudioJackInsertions,
    SystemCountBadSwipes,
    SystemCountBluetoothConnectionsLost,
    SystemCountCharges,
    SystemCountChipInsertions,
    SystemCountClessAPDUFail,
    SystemCountClessActivateFail,
    SystemCountCommands,
    SystemCountCompleteCharge,
    SystemCountFallbackSwipes,
    SystemCountKeyHit,
    SystemCountOutOfBattery,
    SystemCountPowerON,
    SystemCountPowerOnFailForChipCards,
    SystemCountRFWupa,
    SystemCountTotalSwipes,
    SystemCountUSBEvent,
    Track1Data,
    Track1Status,
    Track2Data,
    Track2Status,
    Track3Data,
    Track3Status,
    VirtualTrackData;

    /**
     * A value of 0 means no tag; getTagString and getEnum both test for it.
     */
    private final long tag;
    private final int minLength;
    private final int maxLength;
    private final ValueFormat format;
    private final boolean proprietary;

    /**
     * Gives the response items neutral metadata: no tag, zero length, BINARY and not proprietary.
     */
    Parameter() {
        this(0L, 0, 0, ValueFormat.BINARY, false);
    }

    Parameter(long tag, int minLength, int maxLength, ValueFormat format, boolean proprietary) {
        this.tag = tag;
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.format = format;
        this.proprietary = proprietary;
    }

    public final long getTag() {
        return tag;
    }

    /**
     * The tag in upper-case hex, for example "9F02"; empty for response items.
     */
    public final String getTagString() {
        // %X prints the tag in upper case with no prefix or leading zeros, so 0x5AL gives "5A";
        // the 0 check keeps response items from printing "0".
        return tag == 0L ? "" : String.format("%X", tag);
    }

    /**
     * Counted in bytes, not hex characters, so a 6-byte element is 12 hex digits.
     */
    public final int getMinLegth() {
        return minLength;
    }

    public final int getMaxLegth() {
        return maxLength;
    }

    /**
     * Compares only the bounds, so response items, whose bounds are both 0, count as fixed length.
     */
    public final boolean isVariableLength() {
        return minLength != maxLength;
    }

    public final boolean isProprietary() {
        return proprietary;
    }

    public final ValueFormat getTagValueFormat() {
        return format;
    }

    /**
     * The constant with the given tag, or null when none has it.
     */
    public static Parameter getEnum(long tag) {
        // A linear scan of values() in declaration order, copying the constant array on each call;
        // the first constant with a matching tag wins.
        for (Parameter parameter : values()) {
            // The 0 test makes getEnum(0) return null rather than the first response item.
            if (parameter.tag != 0L && parameter.tag == tag) {
                return parameter;
            }
        }
        return null;
    }
}
