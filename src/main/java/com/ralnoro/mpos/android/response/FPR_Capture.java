package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class FPR_Capture implements IResponse {
   private String fprCaptureData;

   public FPR_Capture(String fprCaptureData) { this.fprCaptureData = DataTypeConverter.hexStringToString(fprCaptureData); }

   public String getFprCaptureData() {
      return this.fprCaptureData;
   }

   /**
    * Stores the argument directly, skipping that conversion.
    */
   public void setFprCaptureData(String fprCaptureData) {
      this.fprCaptureData = fprCaptureData;
   }
}
