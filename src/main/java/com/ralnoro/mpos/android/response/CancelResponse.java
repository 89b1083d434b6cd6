package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CancelResponse implements IResponse {
   private String data;

   public CancelResponse(String rawResponse) { this.data = DataTypeConverter.hexStringToString(rawResponse); }

   public String getData() {
      return this.data;
   }

   /**
    * Stores the value as given, without conversion.
    */
   public void setData(String data) {
      this.data = data;
   }
}
