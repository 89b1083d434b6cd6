package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.regex.Matcher;

abstract class TrackDataBase implements Serializable {

    /**
     * Returns null instead of throwing when group is beyond groupCount. For example, with 3
     * groups, group 4 gives null. The matcher must already have matched.
     */
    protected static String groupOrNull ( Matcher matcher, int group ) {
        int groupCount = matcher.groupCount();
        if ( groupCount > group - 1 ) {
            return matcher.group( group );
        }
        return null;
    }

    private final String rawData;

    protected String formatCode;
    protected String holderName;
    protected String accountNumber;
    protected String expirationDate;
    protected String discretionaryData;

    protected TrackDataBase( String rawData ) {
        this.rawData = rawData;
    }

	/*****************************************************************************************************************
     * PUBLIC METHODS
	 */

    public final String getAccountNumber() {
        return accountNumber;
    }


    /**
     * Needs more than four characters. "4111111111111111" gives "1111", while "1234" or null gives
     * "".
     */
    public final String getLastFourDigits() {
        String lastFourDigits = "";
        if(accountNumber != null && accountNumber.length() > 4) {
            lastFourDigits = accountNumber.substring(accountNumber.length() - 4);
        }
        return lastFourDigits;
    }


    public final String getCardHolderName() {
        return holderName;
    }

    public final String getExpirationDate() {
        return expirationDate;
    }

    public final String getDiscretionaryData() {
        return discretionaryData;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Uses the "Track1Data" label for every subclass. The output includes the raw data and the
        // account number.
        builder.append( "Track1Data:" ).append( rawData ).append( ":" );
        builder.append( holderName ).append( ":" );
        builder.append( expirationDate ).append( ":" );
        builder.append( accountNumber ).append( ":" );
        builder.append( discretionaryData );
        return builder.toString();
    }

	/*****************************************************************************************************************
     * PROTECTED METHODS
	 */

    /**
     * Copy a hex value pair by pair, replacing every "00" pair with the given fill.
     * A trailing odd digit is dropped.
     *
     * @param hexVal Contains hex value xxxxxx00
     * @param itemToFill fill this field with
     * @return String with the "00" pairs replaced, or null if hexVal is empty
     */
    protected static String decodeHexWithFill(String hexVal, String itemToFill) {
        if (TextUtils.isEmpty(hexVal)) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        int length = hexVal.length();

        // only whole pairs are taken
        int doubleLength = length - 1;

        // Only whole pairs are read. "12003" has length 5, so the pairs "12" and "00" give "12"
        // plus the fill, and the trailing "3" is dropped.
        for (int i = 0; i < doubleLength; i += 2) {
            String hex = hexVal.substring(i, i + 2);

            if (hex.equals("00")) {
                stringBuilder.append(itemToFill);
            }
            else
                stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }

    /**
     * Convert a hex value into ascii
     *
     * @param hexVal hex digits, two per character
     * @return the decoded text, or null if hexVal is empty
     */
    protected static String hexToAscii(String hexVal) {
        if (TextUtils.isEmpty(hexVal)) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder rawBuilder = new StringBuilder();
        int length = hexVal.length();

        for (int i = 0; i < length - 1; i += 2) {
            String hex = hexVal.substring(i, i + 2);
            // Each pair is parsed as base 16, and a non-hex pair throws NumberFormatException. For
            // example, "4142" gives "AB".
            int n = Integer.parseInt(hex, 16);
            stringBuilder.append( ( char ) n );
            rawBuilder.append( n );
        }
        String data = stringBuilder.toString();
        return data;
    }
}
