package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class NFCWriteResponse implements IResponse {
   private String uID;
   private String cardType;

   public NFCWriteResponse(String nfcResponse1) {
      // A null argument throws here, before any conversion.
      Log.i("Before Conversion Response", "Write response  :" + nfcResponse1 + " Length is " + nfcResponse1.length());
      String nfcResponse2 = DataTypeConverter.hexStringToString(nfcResponse1);
      Log.i("NFC Write Response", "NFC read response  :" + nfcResponse2 + " Length is " + nfcResponse2.length());
      String s = "\\|";
      // Fewer than two parts makes the second index throw ArrayIndexOutOfBoundsException; parts
      // after the second are ignored.
      String[] nfcTempArray = nfcResponse2.split(s);
      this.uID = DataTypeConverter.stringToHexString(nfcTempArray[0]);
      this.cardType = DataTypeConverter.stringToHexString(nfcTempArray[1]);
      System.out.println("hexstring :" + this.uID + ", ct :" + this.cardType);
   }

   public String getuID() {
      return this.uID;
   }

   public void setuID(String uID) {
      this.uID = uID;
   }

   public String getCardType() {
      return this.cardType;
   }

   public void setCardType(String cardType) {
      this.cardType = cardType;
   }
}
