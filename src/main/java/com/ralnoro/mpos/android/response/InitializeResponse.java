package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class InitializeResponse implements IResponse {
   private String posId;
   private String deviceName;
   private String decodedData;

   public InitializeResponse(String initializeResponse) {
      this.decodedData = DataTypeConverter.hexStringToString(initializeResponse);
      // trim removes leading and trailing characters up to U+0020, so posId never starts or ends
      // with them unless set later.
      this.decodedData = this.decodedData.trim();
      this.setPosId(this.decodedData);
   }

   public String getPosId() {
      return this.posId;
   }

   public void setPosId(String posId) {
      this.posId = posId;
   }

   public String getDeviceName() {
      return this.deviceName;
   }

   public void setDeviceName(String deviceName) {
      this.deviceName = deviceName;
   }
}
