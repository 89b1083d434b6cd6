/*
 * Parses an NFC read reply. The constructor passes the input through
 * DataTypeConverter.hexStringToString, splits the result on '|' into uid, card type and card data,
 * and passes each field back through stringToHexString for the getters.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class NFC_Read_Response  implements IResponse {

    private String uid;
    private String cardType;
    private String cardData;
    /**
     * Never set by the constructor; it stays null until setNfcData is called.
     */
    private String nfcData;

    public NFC_Read_Response(String nfcResponse){

        String responseData = DataTypeConverter.hexStringToString(nfcResponse);

        // split takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
        // "A|B|" yields two fields and reading index 2 throws ArrayIndexOutOfBoundsException.
        String[] nfcFields = responseData.split("\\|");

        uid= DataTypeConverter.stringToHexString(nfcFields [0]);
        cardType = DataTypeConverter.stringToHexString(nfcFields [1]);
        cardData = DataTypeConverter.stringToHexString(nfcFields [2]);

        System.out.println("hexstring :"+uid+", ct :"+cardType +", cd :"+cardData);
    }
    public String getNfcData() {
        return nfcData;
    }

    public void setNfcData(String nfcData) {
        this.nfcData = nfcData;
    }

    public String getuID() {
        return uid;
    }

    public void setuID(String uID) {
        this.uid = uID;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardData() {
        return cardData;
    }

    public void setCardData(String cardData) {
        this.cardData = cardData;
    }
}
