package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;

public class DeviceInfoResponse implements IResponse {
   private String deviceName;
   private String serialNum;
   private String firmwareVersion;
   private String bspVersion;
   private String sgtin;

   public DeviceInfoResponse(String response) {
      String decodedData = DataTypeConverter.hexStringToString(response);
      String seperator = "\\|";
      String[] tempData = decodedData.split(seperator);
      // Fewer than four parts makes the indexing below throw out of the constructor.
      if(tempData.length != 0) {
         this.deviceName = tempData[0];
         this.firmwareVersion = tempData[2];
         this.bspVersion = tempData[3];
         this.sgtin = tempData[1];
         this.setSerialNum(tempData[1]);
      }

   }

   public String getDeviceName() {
      return this.deviceName;
   }

   public String getSerialNum() {
      return this.serialNum;
   }

   public void setSerialNum(String sgtin) {
      int i;
      try {
         // A 38-character sgtin gives a 15-character serial. It is a K0n prefix chosen from
         // characters 4 to 17, then characters 22 to 24, then the last nine. Unrecognized prefixes
         // also get K02.
         if(sgtin.length() == 38) {
            String prefix = sgtin.substring(4, 18);
            String nxt = sgtin.substring(22, 25);
            String last = sgtin.substring(29);
            if(prefix.equalsIgnoreCase("08908003800028")) {
               this.serialNum = "K02" + nxt + last;
            } else if(prefix.equalsIgnoreCase("08908003800011")) {
               this.serialNum = "K01" + nxt + last;
            } else if(prefix.equalsIgnoreCase("08908003800035")) {
               this.serialNum = "K03" + nxt + last;
            } else {
               this.serialNum = "K02" + nxt + last;
            }
         } else if(sgtin.length() == 31) {
            // For 31 characters the serial is "KT", then the four characters before the last "(",
            // then the last nine. Other lengths leave serialNum unchanged.
            i = sgtin.lastIndexOf("(");
            this.serialNum = "KT" + sgtin.substring(i - 4, i) + sgtin.substring(sgtin.length() - 9);
         }
      } catch (Exception e) {
         LogUtils.write("DeviceInfo", "failed to get Device info");
      }

   }

   public String getFirmwareVersion() {
      return this.firmwareVersion;
   }

   public String getBspVersion() {
      return this.bspVersion;
   }

   public String getSgtin() {
      return this.sgtin;
   }
}
