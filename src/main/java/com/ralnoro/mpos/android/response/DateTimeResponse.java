package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class DateTimeResponse implements IResponse {
   private String datetimeResponse;

   public DateTimeResponse(String data) { this.datetimeResponse = DataTypeConverter.hexStringToString(data); }

   public String getDatetimeResponse() {
      return this.datetimeResponse;
   }

   /**
    * The setter skips that conversion and stores its argument as is.
    */
   public void setDatetimeResponse(String datetimeResponse) {
      this.datetimeResponse = datetimeResponse;
   }
}
