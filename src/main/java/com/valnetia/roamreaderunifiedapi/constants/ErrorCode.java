/*
 * Maps reader, protocol, EMV, key-management, PIN and firmware-download failures to numeric codes,
 * and looks a constant up from a number or a hex string. Both getEnum overloads scan values() in
 * declaration order and return the first match or null. Codes are not unique:
 * CommandCancelledUponReceiptOfACancelWaitCommand and PIN_ENTRY_CANCELLED both use 0x8E0B, so a
 * lookup of that code always yields the earlier constant.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum ErrorCode {
    FailedToDecodeAudioWaveform(0x03),
    NotEnoughMemory(0x04),
    ReaderTimeout(0x05),
    ByteFormatError(0x06),
    FrameFormatError(0x07),
    UnknownError(0x08),
    AudioTrackWriteDataError(0x09),
    AudioRecordReadDataError(0x10),
    ExchangeStateError(0x11),
    InvalidCommandResponse(0x12),

    NOT_SUPPORTED_BY_READER(0x9901),
    MISSING_MANDATORY_PARAMETERS(0x9902),
    ERROR_READING_KSN(0x9903),
    ERROR_READING_VERSION(0x9904),

    //G4x/G5x Command Error Codes
    G4X_FAILED_TO_GET_KSN(0x9910),
    G4X_DECODE_SWIPE_FAIL(0x9911),
    G4X_DECODE_TAP_FAIL(0x9912),
    G4X_DECODE_CRC_ERROR(0x9913),
    G4X_DECODE_COMM_ERROR(0x9914),
    G4X_DECODE_CARD_NOT_SUPPORTED(0x9915),
    G4x_DECODE_UNKNOWN_ERROR(0x9916),
    ReaderInterrupted(0x9917),
    ReaderGeneralError(0x9918),
    ReaderNotInitialized(0x9921),
    CardReaderNotConnected(0x9919),


    //E2E Command Error Codes
    InvalidTransmittedDataLength(0x8E02),
    InstructionNotSupportedByThisReader(0x8E04),
    InvalidParameters(0x8E05),
    CommandNotValidAtThisPoint(0x8E09),
    TimeoutExpired(0x8E0A),
    CommandCancelledUponReceiptOfACancelWaitCommand(0x8E0B),
    CardReaderGeneralError(0x8E81),
    BackgroundMagneticCardReadingIsInTheWrongStateForTheCommandThatWasIssued(0x8E0C),
    NoBackgroundMagneticCardDataAvailable(0x8E0D),

    //EMV specific error codes
    MandatoryEMVTLVDataMissing(0xC100),
    StorageFull(0xC101),
    NonEMVCardOrCardError(0xC102),
    NoMutuallySupportedAIDs(0xC103),
    AIDNotInListOfMutuallySupportedAIDs(0xC104),
    DOLNotConfigured(0xC105),
    RSAKeyNotFound(0xC106),
    NoRSAKeysAvailable(0xC107),
    DuplicateRSAKey(0xC108),
    DuplicateAID(0xC109),
    ApplicationBlocked(0xC10A),
    CardBlocked(0xC10B),
    ExceededAllowedCardInsertions(0xC10C),
    NonCertifiedEMVKernelConfiguration(0xC10D),

    RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface(0xC184),
    ICCHasBeenInsertedButInsertionWasDisabled(0xC185),
    ContactlessNotPermitted(0xC186),
    ContactlessApplicationError(0xC187),
    ExternalDeviceShouldUpdateTheDisplayAndRestartContactlessProcessing(0xC188),
    ErrorsExistInTheRiskParameterRecordsSubmittedUsingTagDF6B(0xC189),
    RevertedContactlessTransactionHasFailedAndMayBeAttemptedUsingContactICCOnlyButPINPadICCProcessingIsNotEnabled(0xC18A),

    //Track Reader specific error codes
    CardExpired(0x8E90),
    CardNotYetValid(0x8E91),
    InvalidTrackData(0x8E92),
    CommandNotValidAtThisPointE2E(0x8E93),

    //TDES specific error codes
    FleetCardPINVerificationFailed(0x8F01),
    FleetCardEncryptionKeyNotAvailable(0x8F02),
    TDESDUKPTKeyNotFound(0x8F03),
    TDESDUKPTPINEncryptionORMACCalculationFailed(0x8F04),
    TDESDUKPTKeyInjectionFailed(0x8F05),
    TDESDUKPTPINChangeFailedToCompleteSuccessfully(0x8F06),
    SecureAreaAlreadyExists(0x8F07),
    MasterOrSessionKeyNotFound(0x8F0A),
    MasterOrSessionPINEncryptionFailed(0x8F0B),
    MasterOrSessionKCVDoesnotMatch(0x8F0C),
    SHA1ChecksumDoesnotMatch(0x8F0D),
    SHA1CalculationFailed(0x8F0E),
    PANDecryptionFailed(0x8F10),


    TRACK_READ_ERROR(0x9920),
    PIN_PAD_FAILURE(0x8E00),
    PIN_ENTRY_ABORTED(0xFFFF),


    NO_SSAHANDLE(0xc181),
    TIMEOUT_SSAHANDLE(0xc180),

    PIN_VERIFICATION_FAILED(0x63CF),
    PIN_TRY_LIMIT_EXCEEDED1(0x6983),
    PIN_TRY_LIMIT_EXCEEDED2(0x6984),
    PIN_ENTRY_CANCELLED(0x8E0B),
    StopContactlessInterface(0x6986),

    /**
     * Download errors use negative codes, so they never collide with the positive reader and
     * protocol codes above.
     */
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3),
    DOWNLOAD_ERROR_FILEPATH_WRONG(-4),
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6),
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7),
    DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9),
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10),
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12),
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13),
    DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15),
    DOWNLOAD_ERROR_UNKNOWN_ERROR(-100);

    /**
     * The constructor's int is widened to long, so negative codes such as -100 keep their sign.
     */
    private long errorCodeValue = 0;

    ErrorCode(int errorCodeValue) {
        this.errorCodeValue = errorCodeValue;
    }

    public final long getErrorCodeValue() {
        return errorCodeValue;
    }

    /**
     * For example, 0x05 returns ReaderTimeout, while a value no constant holds, such as 0x01,
     * returns null.
     */
    public static ErrorCode getEnum(long errorCodeValue) {
        for(ErrorCode errorCode : ErrorCode.values()) {
            if(errorCode.getErrorCodeValue() == errorCodeValue)
                return errorCode;
        }
        return null;
    }
    /**
     * A null string returns null without parsing.
     */
    public static ErrorCode getEnum(String errorCodeValue) {
        if (errorCodeValue != null) {
           // The text is read as base 16 without a prefix, so "8E0B" becomes 36363 and matches
           // CommandCancelledUponReceiptOfACancelWaitCommand. "-1" becomes -1 and matches the
           // first download error. Text that is not valid hex, or that overflows a long, throws
           // NumberFormatException, which is not caught here.
           long errorCode =  Long.parseLong(errorCodeValue, 16);
           for(ErrorCode errorCodeObj : ErrorCode.values()) {
              if(errorCodeObj.getErrorCodeValue() == errorCode)
                 return errorCodeObj;
           }
        }
        return null;
    }

    /**
     * Renders the code as uppercase hex: four digits above 0xFF, so 0x8E0B gives "8E0B", and at
     * least two otherwise, so 0x05 gives "05". Negative codes take the two-digit branch, but %X
     * formats a negative long in two's complement, so -1 gives "FFFFFFFFFFFFFFFF".
     */
    public final String getValue() {
        if (errorCodeValue > 0xFF) {
            return String.format(String.format("%04X", errorCodeValue));
        } else {
            return String.format(String.format("%02X", errorCodeValue));
        }
    }
}
