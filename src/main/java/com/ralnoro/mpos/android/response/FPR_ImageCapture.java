package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class FPR_ImageCapture implements IResponse {
   private String fprTemplateData;
   private String fprImageData;

   public FPR_ImageCapture(String fprImageCapture) {
      long packetHeader = Long.parseLong(fprImageCapture.substring(0, 4).trim(), 16);
      int fprLength = (int)packetHeader;
      // There are two hex digits per byte. Header "0010" means 16 bytes, so the template is
      // characters 4 to 35 and the image starts at character 36.
      int length = fprLength << 1;
      this.fprTemplateData = decodeHex(fprImageCapture.substring(4, length + 4));
      this.fprImageData = decodeHex(fprImageCapture.substring(length + 4));
   }

   private static String decodeHex(String hexCode) {
      StringBuilder displayBuffer = new StringBuilder();
      StringBuilder ascii = new StringBuilder();

      // Each pair becomes one char from 0 to 255. A trailing odd digit is skipped, and a non-hex
      // pair throws NumberFormatException.
      for(int i = 0; i < hexCode.length() - 1; i += 2) {
         String fourDigitHex = hexCode.substring(i, i + 2);
         int decimalorHex = Integer.parseInt(fourDigitHex, 16);
         displayBuffer.append((char)decimalorHex);
         ascii.append(decimalorHex);
      }

      return displayBuffer.toString();
   }

   public String getFprTemplateData() {
      return this.fprTemplateData;
   }

   public void setFprTemplateData(String fprTemplateData) {
      this.fprTemplateData = fprTemplateData;
   }

   public String getFprImageData() {
      return this.fprImageData;
   }

   public void setFprImageData(String fprImageData) {
      this.fprImageData = fprImageData;
   }
}
