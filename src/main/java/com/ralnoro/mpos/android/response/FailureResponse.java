package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class FailureResponse implements IResponse {
   private int failureCode;

   public FailureResponse(String failureCode) {
      try {
         String e = "";
         String reason = "";
         // The first two characters select the branch and the rest is the reason. Empty input
         // takes the fallback first, then falls through to the last branch like any unknown
         // prefix.
         if(!failureCode.isEmpty()) {
            e = failureCode.substring(0, 2);
            reason = failureCode.substring(2);
         } else {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString("3031"));
         }

         // Prefixes 01 to 04 parse only the converted reason as a decimal int. Any other prefix
         // parses the whole converted reply.
         if(e.equalsIgnoreCase("01")) {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(reason.trim()));
         } else if(e.equalsIgnoreCase("02")) {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(reason.trim()));
         } else if(e.equalsIgnoreCase("04")) {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(reason.trim()));
         } else if(e.equalsIgnoreCase("03")) {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(reason.trim()));
         } else {
            this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString(failureCode.trim()));
         }
      } catch (Exception ex) {
         this.failureCode = Integer.parseInt(DataTypeConverter.hexStringToString("3031"));
      }

   }

   public int getFailureCode() {
      return this.failureCode;
   }

   public void setFailureCode(int failureCode) {
      this.failureCode = failureCode;
   }
}
