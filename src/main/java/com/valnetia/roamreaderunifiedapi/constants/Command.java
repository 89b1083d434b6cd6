/*
 * Enumerates the commands a reader can be asked to run, grouped into device, EMV, display, keypad
 * and firmware-update operations. The enum only names them and carries no wire codes or behavior.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * With no fields or constructor, each constant carries only its name and its ordinal, so inserting
 * or reordering constants shifts the ordinals of those after it.
 */
public enum Command {
    RetrieveKSN,
    ResetDevice,
    ReadVersion,
    ReadCapabilities,
    
    /** Device Commands **/
    WaitForMagneticCardSwipe,
    StopWaitingForMagneticCardSwipe,
    GenerateBeep,
    CancelWait,
    EncryptedDataStatus,

    /** EMV Commands **/
    SubmitAIDsList,
    SubmitContactlessAIDsList,
    ClearAIDsList,
    
    SubmitPublicKey,
    RevokePulicKey,
    ClearPublicKeys,
    
    ConfigureUserInterfaceOptions,
    ConfigureAmountDOLData,
    ConfigureOnlineDOLData,
    ConfigureResponseDOLData,
    
    EMVStartTransaction,
    EMVFinalApplicationSelection,
    EMVTransactionData,
    EMVCompleteTransaction,
    EMVTransactionStop,
    RawCommand,
    
    DisplayControl,
    DisplayText,
    
    KeyPadControl,
    ReadKeypad,
    
    LoadSessionKey,
    ConfigureContactlessOnlineDOLData,
    ConfigureContactlessResponseDOLData,
    
    /** Firmware update commands **/
    UpdateFirmware,
    EnableFirmwareUpdateMode,

    ConfigureContactlessTransaction,

    BatteryInfo,
    DeviceStatistics,

    EnableContactless,
    DisableContactless,
    EnergySaverModeTime,
    ShutDownModeTime,
}
