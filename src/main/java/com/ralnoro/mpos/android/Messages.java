/*
 * User-facing status texts kept as public static final String constants, with no methods or state.
 * Each is a compile-time constant, so classes that read one inline its text when compiled and must
 * be rebuilt to pick up a change.
 */
package com.ralnoro.mpos.android;

/**
 * This class has list of log messages for app consumption
 */
public class Messages {

    //Dongle <-> BT
    public static final String NOT_SUPPORTED = "Dongle Not Supported";
    public static final String ERROR = "Error";
    public static final String SCAN_BT_POS_ERROR = "No Paired Bluetooth Device";
    /**
     * The card prompts ask the holder to act, while the TXN_ constants after them are short
     * outcome words for a finished or stopped transaction.
     */
    public static final String WAITING_FOR_CARD = "Please Insert/Swipe Card Now";
    public static final String CARD_NO_RESPONSE = "Check Card, No Response";
    public static final String TXN_TERMINATED = "Terminated";
    public static final String TXN_DECLINED = "Declined";
    public static final String TXN_CANCEL = "Cancelled";
    /**
     * These three failure texts share one form: Fail followed by the cause in brackets.
     */
    public static final String TXN_CAPK_FAIL = "Fail (CAPK fail)";
    public static final String TXN_NOT_ICC = "Fail (Not ICC card)";
    public static final String TXN_APP_FAIL = "Fail (App fail)";
    public static final String TXN_DEVICE_ERROR = "Device Error";
    public static final String INVALID_CARD = "Card Not Support";
    public static final String MISSING_MAND_DATA = "Missing Mandatory Data";
    public static final String CARD_BLOCKED = "Card Blocked Or No EMV Apps";
    public static final String INVALID_ICC_DATA = "Invalid ICC data";
    public static final String REPLIED_FAILED = "Card Not Read";
    public static final String DEVICE_UNDETECTED = "No Device Detected";
    public static final String DEVICE_CONNECTED = "Device Connected";
    public static final String DEVICE_DISCONNECT = "Device Disconnected";
    /**
     * The longest message here; it names the device model and tells the user to switch it on
     * before retrying.
     */
    public static final String DEVICE_CONNECT_AGAIN = "If VIHARI Device Is Switched Off, Please turn On The VIHARI Device And Try Again";
    public static final String NO_COMMAND = "Command Not Available";
    public static final String NO_RESPONSE = "No Response From Device";
    public static final String DEVICE_RESET = "Device Reset";
    public static final String UNKNOWN_ERROR = "Unknown Error";
    public static final String REPLIED_SUCCESS = "Card Read Successfully";
    public static final String DEVICE_BUSY = "Device Busy";
    /**
     * The four input texts separate out-of-range, badly formatted, all-zero and otherwise invalid
     * caller input.
     */
    public static final String OUT_OF_RANGE = "Input Out Of Range";
    public static final String INVALID_FORMAT = "Input Invalid Format";
    public static final String ZERO_VALUES = "Input Are Zero Values";
    public static final String INPUT_INVALID = "Input Invalid";
    public static final String NO_CASHBACK = "Cashback Not Supported";
    public static final String CRC_ERROR = "CRC Error";
    /**
     * NO_CARD_DETECTED and BAD_SWIPE both end by asking for another attempt, unlike
     * CARD_READ_ERROR below.
     */
    public static final String NO_CARD_DETECTED = "No Card Detected. Please Insert Or Swipe Card Again";
    public static final String ICC_CARD_INSERTED = "ICC Card Inserted";
    public static final String NOTICC_INSERTED = "Card Inserted (Not ICC)";
    public static final String BAD_SWIPE = "Bad Swipe. Please Swipe Again";
    public static final String COMM_ERROR = "Communication Error";
    public static final String COMM_UNKNOWN = "Communication Mode Unknown";
    public static final String REMOVE_CARD = "Please Remove The Card";
    public static final String READER_TIMEOUT = "Timeout";
    public static final String CARD_READ_ERROR = "Card Read Failed";
    /**
     * The slash lets one text cover both a removed card and a read error.
     */
    public static final String CARD_REMOVED = "Card Removed/Error";
    /**
     * CARD_EXPIRED and FUTURE_CARD cover the two sides of a card's validity period.
     */
    public static final String CARD_EXPIRED = "Card Expired";
    public static final String FUTURE_CARD = "Card Not Yet Valid";
    public static final String INIT_DEVICE = "Initializing device. Please wait";
    public static final String PIN_PROMPT = "Waiting For PIN";
    public static final String INVALID_REQUEST = "Invalid Request";

    
    //BT<->BT
    public static final String DISCOVERING_DEVICES = "Discovering Devices Please Wait";
    /**
     * Discovery and selection prompts, asking first for a dongle and then for an application.
     */
    public static final String DISCOVERY_COMPLETE = "Discovery Complete";
    public static final String SELECT_DONGLE = "Please Select A Dongle";
    public static final String SELECT_APPLICATION = "Please Select An Application";

    //Used in both
    public static final String FALLBACK = "Unable To Read Chip, Please Dip Again";
    public static final String CONNECTING = "Please Wait, Connecting To Device";
    public static final String TXN_NOT_ACCEPTED = "Not Accepted. Please Remove The Card";
    /**
     * The public-key pair reports either success or an error in the submitted keys, so a caller
     * picks one by outcome.
     */
    public static final String PUBLIC_KEYS_LOADING_SUCCESS = "Public Keys Were Loaded Successfully";
    public static final String PUBLIC_KEYS_LOADING_FAILURE = "Error in Submitted Public Keys";
    /**
     * Tells the user to pair or re-pair the device from the phone's Bluetooth settings.
     */
    public static final String CONNECTION_ERROR = "Please Pair/Re-pair The POGO Device From Bluetooth Settings Of The Mobile";
}
