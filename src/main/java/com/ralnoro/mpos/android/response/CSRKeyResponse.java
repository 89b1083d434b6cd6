package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CSRKeyResponse implements IResponse {
   private String remoteKey;
   private String blockNum;

   public void setRemoteKey(String encodedCsrData) {
      this.remoteKey = encodedCsrData;
   }

   public String getRemoteKey() {
      return this.remoteKey;
   }

   public void setBlockNum(String blockNumber) {
      int blockNum;
      if(!blockNumber.isEmpty()) {
         blockNum = Integer.valueOf(blockNumber).intValue();
         // Low byte first, with only 16 bits kept: "258" is 0x0102 and gives {0x02, 0x01}.
         // Non-numeric text throws NumberFormatException.
         byte[] blockNumHex = new byte[]{(byte)blockNum, (byte)(blockNum >> 8)};
         this.blockNum = DataTypeConverter.byteArrayToHexString(blockNumHex);
      } else {
         this.blockNum = "";
      }

   }

   public String getBlockNum() {
      return this.blockNum;
   }
}
