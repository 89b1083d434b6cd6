package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class EMVIssuerScriptResult implements IResponse {
   private String issuerScriptResponse;
   private String tsiResponse;

   public String getTsiResponse() {
      return this.tsiResponse;
   }

   public void setTsiResponse(String tsiResponse) {
      this.tsiResponse = tsiResponse;
   }

   public EMVIssuerScriptResult(String scriptResponse) {
      // Replies of three characters or fewer are kept unconverted as the script result, with an
      // empty TSI. Longer ones need at least two parts, or the indexing throws.
      if(scriptResponse.length() > 3) {
         String data = DataTypeConverter.hexStringToString(scriptResponse);
         String[] splstring = data.split("\\|");
         this.issuerScriptResponse = DataTypeConverter.stringToHexString(splstring[0]);
         this.tsiResponse = DataTypeConverter.stringToHexString(splstring[1]);
      } else {
         this.issuerScriptResponse = scriptResponse;
         this.tsiResponse = "";
      }

   }

   public String getIssuerScriptResponse() {
      return this.issuerScriptResponse;
   }

   public void setIssuerScriptResponse(String issuerScriptResponse) {
      this.issuerScriptResponse = issuerScriptResponse;
   }
}
