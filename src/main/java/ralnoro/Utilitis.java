/*
 * Converts hex strings to text and holds the EMV tag keys that ResponseUiRunnable uses to look up
 * values and label each pair in the TLV string, together with shared static state.
 */
package ralnoro;

public class Utilitis {
    /**
     * Combines each pair of hex digits into one char, high digit first: "4A4F" gives 0x4A=74 'J'
     * and 0x4F=79 'O', so "JO". An odd length throws StringIndexOutOfBoundsException at charAt(i +
     * 1), and a non-hex character throws IllegalArgumentException.
     */
    public static  String hexToASCII(String hexValue)
    {
        int length = hexValue.length();
        StringBuilder output = new StringBuilder(length / 2);
        for (int i = 0; i < length; i += 2)
        {
            output.append((char) (hexDigitValue(hexValue.charAt(i)) << 4 | hexDigitValue(hexValue.charAt(i + 1))));
        }
        return output.toString();
    }

    /**
     * Accepts both cases, so "a" and "A" both give 10.
     */
    private static int hexDigitValue(char c)
    {
        if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        }
        if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        }
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        throw new IllegalArgumentException(String.valueOf(c));
    }

    /**
     * The keys are public, static and not final, so any code can reassign them, and the lookups
     * and labels in ResponseUiRunnable change with them.
     */
    public static String ApplicationCryptogram = "9F26";
    public static String ApplicationTransactionCounter ="9F36";
    public static String CryptogramInformationData = "9F27";
    public static String UnpredictableNumber = "9F37";
    public static String IssuerApplicationData = "9F10";
    public static String TerminalVerificationResults ="95";
    public static String TransactionDate = "9A";
    public static String TransactionType = "9C";
    public static String  AmountAuthorizedNumeric = "9F02";
    public static String AmountOtherNumeric = "9F03";
    public static String TransactionCurrencyCode = "5F2A";
    public static String TerminalCountryCode = "9F1A";
    public static String ApplicationInterchangeProfile = "82";
    public static String CardholderVerificationMethodResult = "9F34";
    public static String TerminalCapabilities = "9F33";
    public static String TerminalType = "9F35";
    public static String InterfaceDeviceSerialNumber = "9F1E";
    public static String TerminalApplicationVersionNumber = "9F09";
    public static String ApplicationIdentifier = "4F";
    public static String DedicatedFileName = "84";
    public static String PANSequenceNumber = "5F34";
    public static String ApplicationLabel = "50";
    public static  String CardHolderName = "5F20";
    public static  String KSN = "00C0";
    public static String EncryptedTrack = "00C2";
    public static String OnlinePINSMID = "00C1";
    public static String OnlinePINBlock = "00C7";
    /**
     * Set to true by PlugNPlay.getDongleId before the dongle id is requested.
     */
    public static boolean isMapping = false;
    public static String firstAmount;
}
