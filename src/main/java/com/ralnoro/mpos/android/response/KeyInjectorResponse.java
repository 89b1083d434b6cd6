package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class KeyInjectorResponse implements IResponse {
   private String remoteKey;
   private String blockNum;

   public void setRemoteKey(String encodedCsrData) {
      this.remoteKey = encodedCsrData;
   }

   public String getRemoteKey() {
      return this.remoteKey;
   }

   public void setBlockNum(String blockNumber) {
      if(blockNumber.isEmpty()) {
         this.blockNum = "";
      } else {
         int i = Integer.valueOf(blockNumber).intValue();
         // Low byte first, with only 16 bits kept: "258" is 0x0102 and gives {0x02, 0x01}.
         // Non-numeric text throws NumberFormatException.
         byte[] blockNumBytes = new byte[]{(byte)i, (byte)(i >> 8)};
         this.blockNum = DataTypeConverter.byteArrayToHexString(blockNumBytes);
      }

   }

   public String getBlockNum() {
      return this.blockNum;
   }
}
