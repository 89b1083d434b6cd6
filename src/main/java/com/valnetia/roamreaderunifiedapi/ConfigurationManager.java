package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Set;

/**
 * This interface supports <b>the configuration of the connected card reader and
 * display.</b>
 */
public interface ConfigurationManager {
    
    /**
     * Returns a list of devices available for activation.
     * @return List< Device >
     */
    List getAvailableDevices();

    /**
     * Activates a device for use as the new currently active device.
     * @param device
     * : device instance
     * @return Boolean : Success
     */
    Boolean activateDevice(Device device);

    /**
     * Sets the amount data object list for the On Device Transaction Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setAmountDOL(List dol, DeviceResponseHandler handler);

    /**
     * Sets the expected amount data object list for the On Device Transaction
     * Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setExpectedAmountDOL(List dol);

    /**
     * Sets the online authorization data object list for the On Device
     * Transaction
     * Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setOnlineDOL(List dol, DeviceResponseHandler handler);

    /**
     * Sets the expected online authorization data object list for the On Device
     * Transaction Flow.
     * 
     * 
     * @param dol
     * : The Data object list to set
     */
    void setExpectedOnlineDOL(List dol);

    /**
     * Sets the transaction response data object list for the On Device
     * Transaction
     * Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setResponseDOL(List dol, DeviceResponseHandler handler);

    /**
     * Sets the expected transaction response data object list for the On Device
     * Transaction Flow.
     * 
     * 
     * @param dol
     * : The Data object list to set
     */
    void setExpectedResponseDOL(List dol);

    /**
     * Clears public keys from the List in device.
     * 
     * @param handler
     * : handler
     */
    void clearPublicKeys(DeviceResponseHandler handler);

    /**
     * Clears Application Identifier list in device.
     * 
     * @param handler
     * : handler
     */
    void clearAIDSList(DeviceResponseHandler handler);

    /**
     * Submits a public key.
     * 
     * @param key
     * : PublicKey
     * @param handler
     * : handler
     */
    void submitPublicKey(PublicKey key, DeviceResponseHandler handler);

    /**
     * Revokes public key.
     * 
     * @param key
     * : PublicKey
     * @param handler
     * : handler
     */
    void revokePublicKey(PublicKey key, DeviceResponseHandler handler);

    /**
     * Submits list of Application Identifiers (AID) to device.
     * 
     * @param aids
     * : Set of AIDs
     * @param handler
     * : handler
     */
    void submitAIDList(Set aids, DeviceResponseHandler handler);

    /**
     * Sets User interface options for the EMV transaction flow.
     * 
     * @param handler
     * : DeviceResponseHandler
     */
    void setUserInterfaceOptions(DeviceResponseHandler handler);

    /**
     * Sets User interface options for the EMV transaction flow.
     * 
     * @param dialWaitingTime
     * : dial waiting time
     * @param language
     * : language for message displaying
     * @param beepDefinition
     * : beep definition
     * @param exp
     * : exponent management
     * @param handler
     * : DeviceResponseHandler
     */
    void setUserInterfaceOptions(Integer dialWaitingTime, LanguageCode language, Byte beepDefinition,
            Byte exp, DeviceResponseHandler handler);

    /**
     * Sets the UI options for the contactless EMV transaction flow.
     * 
     * @param dialWaitingTime
     * : dialWaitingTime
     * @param language
     * : language for message displaying
     * @param splitScreenManagement
     * : split screen management
     * @param supportedAlphabets
     * : supportedAlphabets
     * @param beepDefinition
     * : beep definition
     * @param animation
     * : animation
     * @param messageZero
     * : first message
     * @param messageOne
     * : second message
     * @param handler
     * : DeviceResponseHandler
     */
    void setUserInterfaceOptions(final Integer dialWaitingTime, final LanguageCode language,
            final Boolean splitScreenManagement,
            final List supportedAlphabets, Byte beepDefinition, final Byte animation, final Byte messageZero,
            final Byte messageOne,
            DeviceResponseHandler handler);

    /**
     * Submits list of Application Identifiers (AID) to device. (Contactless AID)
     * 
     * @param aids
     * : Set of AIDs
     * @param handler
     * : handler
     */
    void submitContactlessAIDList(Set aids, DeviceResponseHandler handler);

    /**
     * Sets the online authorization data object list for the On Device
     * Transaction
     * Flow. (Contactless)
     * 
     * @param dol
     * : The Data object list to set
     */
    void setContactlessOnlineDOL(List dol, DeviceResponseHandler handler);

    /**
     * Sets the transaction response data object list for the On Device
     * Transaction
     * Flow. (Contactless)
     * 
     * @param dol
     * : The Data object list to set
     */
    void setContactlessResponseDOL(List dol, DeviceResponseHandler handler);

    /**
     * Sets the expected contactless online authorization data object list for the
     * On Device
     * Transaction Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setExpectedContactlessOnlineDOL(List dol);

    /**
     * Sets the expected contactless transaction response data object list for the
     * On Device
     * Transaction Flow.
     * 
     * @param dol
     * : The Data object list to set
     */
    void setExpectedContactlessResponseDOL(List dol);

    /**
     * Enables contactless card read functionality.
     * 
     * @param handler
     * : handler
     */
    void enableContactless(DeviceResponseHandler handler);

    /**
     * Disables contactless card read functionality.
     * 
     * @param handler
     * : handler
     */
    void disableContactless(DeviceResponseHandler handler);

    /**
     * Sets contactless transaction options.
     * 
     * @param free
     * Free choice for all applications
     * @param automatic
     * automatic choice for all applications
     * @param partial
     * partial choice for all application
     * @param emvMode
     * : EMV mode
     * @param outcome
     * : outcome
     * @param disregardTORNLimit
     * : disregard TORN limit
     * @param resetApplications
     * : reset the list of applications
     * @param statusCheckBefore
     * : status check before
     * @param statusCheckAfter
     * : status check after
     * @param timeoutSeconds
     * : int
     */
    void configureContactlessTransactionOptions(Boolean free, Boolean automatic, Boolean partial, Boolean emvMode,
            Boolean outcome,
            Boolean disregardTORNLimit, Boolean resetApplications, Boolean statusCheckBefore, Boolean statusCheckAfter,
            Integer timeoutSeconds, DeviceResponseHandler handler);

    /**
     * Sets contactless transaction options.
     * 
     * @param free
     * Free choice for all applications
     * @param automatic
     * automatic choice for all applications
     * @param partial
     * partial choice for all application
     * @param emvMode
     * : EMV mode
     * @param outcome
     * : outcome
     * @param disregardTORNLimit
     * : disregard TORN limit
     * @param resetApplications
     * : reset the list of applications
     * @param statusCheckBefore
     * : status check before
     * @param statusCheckAfter
     * : status check after
     */
    void configureContactlessTransactionOptions(Boolean free, Boolean automatic, Boolean partial, Boolean emvMode,
            Boolean outcome,
            Boolean disregardTORNLimit, Boolean resetApplications, Boolean statusCheckBefore, Boolean statusCheckAfter,
            DeviceResponseHandler handler);

    /**
     * Returns the card reader's key serial number.
     * 
     * @param handler
     * : handler
     */
    void retrieveKSN(DeviceResponseHandler handler);

    /**
     * Reads the firmware version information.
     * 
     * @param handler
     * : handler
     */
    void readVersion(DeviceResponseHandler handler);

    /**
     * Gets the configurable device properties.
     * 
     * @param handler
     * : handler
     */
    void getDeviceCapabilities(DeviceResponseHandler handler);

    /**
     * Sets the Energy Saver Mode time.
     * 
     * @param minutes
     * minutes before energy mode activated
     * @param handler
     * : handler
     */
    void setEnergySaverModeTime(Integer minutes, DeviceResponseHandler handler);

    /**
     * Sets the Shut-down Mode time.
     * 
     * @param minutes
     * minutes before shut down
     * @param handler
     * : handler
     */
    void setShutDownModeTime(Integer minutes, DeviceResponseHandler handler);

    /**
     * Generates a beep.
     * 
     * @param handler
     * : DeviceResponseHandler
     */
    void generateBeep(DeviceResponseHandler handler);

    /**
     * Instruct reader to stop all transactions and reset.
     * 
     * @param handler
     * : handler
     */
    void resetDevice(DeviceResponseHandler handler);

    /**
     * Limits the maximum amount of time available to finish communication with
     * the reader.
     * 
     * @param milliseconds
     * value
     */
    void setCommandTimeout(Integer milliseconds);

    /**
     * Load Session Pin Key for running PIN transaction .
     * 
     * @param keyIndex
     * key index
     * @param keyValue
     * key value
     * @param kcv
     * key check value
     * @param format
     * format
     * @param pinMaxLen
     * maximum PIN length
     * @param entryTimeout
     * entry timeout
     * @param handler
     * : handler
     */
    void loadSessionKey(Integer keyIndex, String keyValue, String kcv, String format, String pinMaxLen,
            String entryTimeout, DeviceResponseHandler handler);

    /**
     * Send command to card reader and receive raw data.
     * 
     * @param commandString
     * the raw command
     * 
     * @param handler
     * : handler
     */
    void sendRawcommand(String commandString, DeviceResponseHandler handler);

    /**
     * returns the Display Control instance
     */
    public DisplayControl getDisplayControl();

    /**
     * returns the KeyPad Control instance
     */
    public KeyPadControl getKeypadControl();
}
