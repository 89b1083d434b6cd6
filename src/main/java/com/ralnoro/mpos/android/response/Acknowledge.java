/*
 * Holds one reply as the string DataTypeConverter.hexStringToString returns for the raw reply
 * text.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class Acknowledge implements IResponse {
   private String acknowledge;

   public Acknowledge(String acknowledge) { this.acknowledge = DataTypeConverter.hexStringToString(acknowledge); }

   public String getAcknowledge() {
      return this.acknowledge;
   }

   /**
    * Stores the argument as given, skipping the constructor's conversion.
    */
   public void setAcknowledge(String acknowledge) {
      this.acknowledge = acknowledge;
   }
}
