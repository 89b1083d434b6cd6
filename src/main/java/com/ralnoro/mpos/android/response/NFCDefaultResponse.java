package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class NFCDefaultResponse implements IResponse {
   private String response;

   public NFCDefaultResponse(String string) {
      System.out.println("Response for NFC default" + string);
      this.response = DataTypeConverter.hexStringToString(string);
   }

   public String getResponse() {
      return this.response;
   }

   /**
    * Stores the value as given, without that conversion.
    */
   public void setResponse(String response) {
      this.response = response;
   }
}
