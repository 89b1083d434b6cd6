package com.ralnoro.mpos.android;

/**
 * This enum list the major request types of BT protocol
 */
public enum RequestType {

	/**
	 * This command is used to initialize/initiate the dongle. This command can
	 * be used when the session has to be reset in case of Application Reset and
	 * termination of application. If the dongle goes into a deep idle mode, the
	 * previous settings (such as Get Timeout settings) related to the dongle
	 * will be lost while resuming the dongle from idle mode. So, this command
	 * can be used when the application wants to bring back the dongle to its
	 * default state.
	 * 
	 */
	INIT,

	/**
	 * capable of gathering information about the dongle such as firmware
	 * version numbers etc
	 */
	GET_DEVICEINFO,

	/**
	 * It Sets the Date and Time in the dongle. The date has to be in DD/MM/YYYY
	 * format and time is in HH:MM AM/PM format.
	 * 
	 */
	SET_DATETIME,

	GET_DATETIME,
	SET_SGTIN,
	SET_BLUETOOTH_SETTING,
	GET_BLUETOOTH_SETTING,

	/**
	 * This command is to initiate the Fingerprint Capture process. This command
	 * is queueing in nature.This returns the final data captured based on the
	 * timeout duration. Trap must be enabled to listen for user interrupt.
	 * --FprRequest--
	 * 
	 */
	FPR_CAPTURE,

	/**
	 * This command lets user to capture image i.e. To Capture a fingerprint
	 * image and return its co-ordinates in a 100 * 100 screen.Trap must be
	 * enabled to listen for user interrupt and only possible in Synchronous
	 * mode. --FprRequest--
	 * 
	 */
	FPR_IMAGE_CAPTURE,

	FPR_STATE,

	/**
	 * To query the state of the handheld dongle(Execute & poll till binary
	 * response is complete) It sets values if antisubstitution is set as 0, and
	 * it has to return values if antisubstitution property is set to 1. the
	 * standards are ISO, ANSI and XYT is only for older version models
	 * --FprRequest--
	 * 
	 */
	FPR_PARAMS,

	/**
	 * Function that is used to give Track2 Data, Track3 Data and Card Details.
	 * It is non-queueing in nature. Trap must be enabled to listen for user
	 * interrupt. --MsrRequest--
	 * 
	 */
	MSR_CAPTURE,

	/**
	 * This function performs PIN Request Operation. Most of the operation are
	 * queueing in nature. Trap must be enabled to listen for user interrupt.
	 * --PinRequest & PinReturnParams or cancelKey --
	 * 
	 * 
	 */
	PIN_CAPTURE,

	/**
	 * This command issues request to enter Keystore Mode on the device or
	 * Initiate the NFC Card Reading. To stop the reading the Stop Read command
	 * needs to be issued. --NfcRequest--
	 * 
	 */
	NFC_READ_REQUEST,

	/**
	 * This command issues request to enter Keystore Mode on the device or
	 * Initiate the NFC Card Reading. To stop the reading the Stop Read command
	 * needs to be issued. --NfcKeyStoreRequest--
	 * 
	 */
	NFC_KEYSTORE_REQUEST,

	/**
	 * This command is responsible to request writing of the Tag. To stop the
	 * writing the Stop Write Data command needs to be issued. --NfcWriteData--
	 * 
	 */
	NFC_WRITE_DATA,

	/**
	 * Sets the default keys if the keys are not loaded in the device.
	 * 
	 * Mifare and NFC provides the keyID to store the keys and A/B to be stored.
	 * Re-Enable if keys are not loaded to the device after executing this
	 * command.
	 * 
	 */
	NFC_DEFAULT_SETTINGS,
	READ_ALL,

	// Transaction response if the event EVT_SMART_CARD_TXN_REQUEST notified
	// from the dongle,
	// the user must prepare data appropriately(using tlv) and send
	// the Transaction Response Command.
	TRANSACTION_RESPONSE,

	// Query to Download the Data(Upload configuration) from the dongle, the
	// same can be taken for Offline Card
	// authorisation.
	ICC_DL_DATA,

	/**
	 * upload configuration file & get data for Offline Card authorization
	 * 
	 */
	ICC_RC_DATA,

	/**
	 * This Stops the execution of Magnetic Card Swipe
	 * 
	 */

	MSR_CANCEL,

	/**
	 * This Stops the Fingerprint Scan Sensor Operations
	 * 
	 */
	FPR_CANCEL,

	/**
	 * This Stops the NFC Mifare Tag Reading/Keystore We need to give an option
	 * in the API method indicating if this has to be sent as Synchronous or
	 * Asynchronous.
	 * 
	 */
	NFC_CANCEL,

	/**
	 * This Request will kill all the operations. The application needs to know
	 * on what processing was done before issuing the termination request and
	 * should not be exit with out receiving successful response.
	 * 
	 */
	CANCEL_ALL,

	/**
	 * this will stop the ICC seating waiting operation from the host to the
	 * dongle
	 * 
	 */
	ICC_CANCEL,
	DATE_TIME_REQUEST,
	UPDATE_FIRMWARE,
	KEY_INJECTION,
	CHECK_FIRMWARE_UPDATE,
	FIRMWARE_UPDATE_MODE,
	CSR_KEY_INJECTION,
	RKI_PROCESSED,
	CSR_CERT_INJECTION,
	/**
	 * This Request will check Power Status from PayPad device
	 * 
	 */
	DEV_POWER_STATUS,

	/**
	 * This Requesting for restarting the EMV Transaction.
	 * 
	 */
	EMV_FALLBACK,

	/**
	 * This Requesting for Stoping the EMV Transaction.
	 * 
	 */
	EMV_STOP_TRANSACTION,

	/**
	 * This for Sending the Issuer Script or Handling Response to Issuer.
	 * 
	 */
	EMV_ISSUERSCRIPT,

	/**
	 * This for Clearing all Public Keys From PayPad Device.
	 * 
	 */
	CLEAR_PUBLICKEYS,

	/**
	 * Finished Sending All Public Keys to PayPad Device.
	 * 
	 */
	FINISHED_PUBLICKEYS,

	/**
	 * This for Loading Public Keys From Bank To PayPad Device.
	 * 
	 */
	LOAD_PUBLICKEYS,

	/**
	 * This will Clearing all AIDs list from PayPad Device.
	 * 
	 */
	CLEAR_AIDLIST,

	/**
	 * Finished Sending all AIDs to PayPad Device.
	 * 
	 */
	FINISHED_AIDLIST,

	/**
	 * This for Load AIDs from bank to PayPad Device.
	 * 
	 */
	LOAD_AIDLIST;

}
