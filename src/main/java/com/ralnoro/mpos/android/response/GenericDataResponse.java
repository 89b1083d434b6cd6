package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;

import java.util.HashMap;

public class GenericDataResponse implements IResponse {
   public String type;
   public String msrTrackData;
   public String msrKsn;
   public String msrPan;
   public String mobileAadharNum;
   public String fprData;
   private String fprksn;
   public String nfcData;
   public String nfcKsn;
   public String nfcPan;
   public String serialNumber;
   public String emvData;
   /**
    * Raw map from tag text to value text, filled only by parseTlv; a repeated tag keeps its last
    * value.
    */
   private HashMap keyTagValue = new HashMap();

   public GenericDataResponse(String rawData) {
      try {
         String e1 = rawData.substring(0, 2);
         // The payload lies between the type code and the last 62 characters, so text shorter than
         // 64 characters throws and every field stays null.
         String data = rawData.substring(2, rawData.length() - 62);
         String sn = rawData.substring(rawData.length() - 62);
         sn = DataTypeConverter.hexStringToString(sn);
         LogUtils.write("GenericDataResponse", sn);
         if(sn.length() == 31) {
            int e2 = sn.lastIndexOf("(");
            // Same rule as the 31-character case in DeviceInfoResponse.setSerialNum; other lengths
            // leave serialNumber null.
            this.serialNumber = "KT" + sn.substring(e2 - 4, e2) + sn.substring(sn.length() - 9);
         }

         LogUtils.write("GenericDataResponse", this.serialNumber);
         int aadharLength;
         if(e1.equalsIgnoreCase("01")) {
            this.type = "msr";
            // The payload ends with 40 characters. The first 20 become msrKsn, and the last 20,
            // once converted, give the masked PAN.
            this.msrTrackData = data.substring(0, data.length() - 40);
            this.msrKsn = data.substring(data.length() - 40, data.length() - 20);
            this.maskPan(DataTypeConverter.hexStringToString(data.substring(this.msrTrackData.length() + 20)));
         } else if(e1.equalsIgnoreCase("02")) {
            this.type = "nfc";
            this.nfcData = data.substring(0, data.length() - 40);
            this.nfcKsn = data.substring(data.length() - 40, data.length() - 20);
            // As for msr, the last 20 characters are converted, then masked into nfcPan the same
            // way maskPan does it.
            data = data.substring(this.nfcData.length() + 20);
            sn = DataTypeConverter.hexStringToString(data);
            this.nfcPan = sn.substring(0, 6) + "*********" + sn.substring(sn.length() - 4);
         } else if(e1.equalsIgnoreCase("04")) {
            this.type = "icc";
            this.emvData = data;
            this.parseTlv();
         } else if(e1.equalsIgnoreCase("03")) {
            this.type = "fpr";
            String aadharLengthHex = data.substring(0, 4);
            // The first four characters, once converted, are parsed as a decimal byte count, and
            // doubling it gives the text length. If they convert to "12", the number takes the
            // next 24 characters.
            aadharLength = Integer.parseInt(DataTypeConverter.hexStringToString(aadharLengthHex));
            aadharLength *= 2;
            this.mobileAadharNum = DataTypeConverter.hexStringToString(data.substring(4, 4 + aadharLength));
            // The last 18 characters are fprksn, and everything between the number and them is
            // fprData.
            this.fprksn = data.substring(data.length() - 18);
            this.fprData = data.substring(4 + aadharLength, data.length() - 18);
         } else if(e1.equalsIgnoreCase("05")) {
            this.type = "fallback";
            this.msrTrackData = data.substring(0, data.length() - 40);
            this.msrKsn = data.substring(data.length() - 40, data.length() - 20);
            this.maskPan(DataTypeConverter.hexStringToString(data.substring(this.msrTrackData.length() + 20)));
         }
      } catch (Exception ex) {
         Log.i("Generic Data Response: ", "Exception");
      }

   }

   private void parseTlv() {
      // Each pass removes one tag-length-value from the front of emvData, so the loop ends when
      // emvData is empty. An exception stops it, keeping the entries so far and leaving the unread
      // text in emvData.
      do {
         try {
            if(this.emvData.length() > 0) {
               String tag;
               String lengthHex;
               int valueOffset;
               byte firstByte = DataTypeConverter.hexStringToByte(this.emvData.substring(0, 2));
               // A first byte whose low five bits are all set marks a two-byte tag, as in BER-TLV.
               // "9F02..." gives tag "9F02" because 0x9F & 31 is 31.
               if((firstByte & 31) == 31) {
                  tag = this.emvData.substring(0, 4);
                  int lenSize = (int)Long.parseLong(this.emvData.substring(4, 6), 16);
                  // A length byte with the high bit set gives, in its low seven bits, the number
                  // of length bytes that follow it.
                  if(lenSize > 127) {
                     valueOffset = 6 + ((lenSize & 127) << 1);
                     lengthHex = this.emvData.substring(6, valueOffset);
                  } else {
                     lengthHex = this.emvData.substring(4, 6);
                     valueOffset = 6;
                  }
               } else {
                  tag = this.emvData.substring(0, 2);
                  int lenSize = (int)Long.parseLong(this.emvData.substring(2, 4), 16);
                  // For example, "5A8110..." reads lenSize 0x81, so one length byte "10" follows
                  // and the value starts at character 6.
                  if(lenSize > 127) {
                     valueOffset = 4 + ((lenSize & 127) << 1);
                     lengthHex = this.emvData.substring(4, valueOffset);
                  } else {
                     lengthHex = this.emvData.substring(2, 4);
                     valueOffset = 4;
                  }
               }

               // proprietary "df" tags are stored with a "00" prefix
               if(tag.substring(0, 2).equalsIgnoreCase("df")) {
                  tag = "00" + tag.substring(2);
               }

               // The byte count is doubled into characters: "9F0206000000001000" gives length 6,
               // so 12 characters, and the value "000000001000".
               int len = (int)(Long.parseLong(lengthHex, 16) << 1);
               String value = this.emvData.substring(valueOffset, valueOffset + len);
               this.emvData = this.emvData.substring(valueOffset + len);
               this.keyTagValue.put(tag, value);
            }
         } catch (Exception ex) {
            LogUtils.write("Tag", "Error processing the TLV");
            break;
         }
      } while(this.emvData.length() > 0);

   }

   public String getFprksn() {
      return this.fprksn;
   }

   public void setFprksn(String fprksn) {
      this.fprksn = fprksn;
   }

   public String getSerialNumber() {
      return this.serialNumber;
   }

   public void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public String getMobileAadharNum() {
      return this.mobileAadharNum;
   }

   public void setMobileAadharNum(String mobileAadharNum) {
      this.mobileAadharNum = mobileAadharNum;
   }

   public String getFprData() {
      return this.fprData;
   }

   public void setFprData(String fprData) {
      this.fprData = fprData;
   }

   public String getType() {
      return this.type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getMsrTrackData() {
      return this.msrTrackData;
   }

   public void setMsrTrackData(String msrTrackData) {
      this.msrTrackData = msrTrackData;
   }

   public String getMsrKsn() {
      return this.msrKsn;
   }

   public void setMsrKsn(String msrKsn) {
      this.msrKsn = msrKsn;
   }

   public String getMsrPan() {
      return this.msrPan;
   }

   /**
    * Keeps the first six and the last four characters, with nine asterisks between them.
    * Fewer than six characters throws.
    */
   private void maskPan(String stripedFullPan) {
      this.msrPan = stripedFullPan.substring(0, 6) + "*********" + stripedFullPan.substring(stripedFullPan.length() - 4);
   }

   public String getNfcData() {
      return this.nfcData;
   }

   public void setNfcData(String nfcData) {
      this.nfcData = nfcData;
   }

   /**
    * Returns the map itself, so changes a caller makes are seen here too.
    */
   public HashMap getKeyTagValue() {
      return this.keyTagValue;
   }

   public String getNfcKsn() {
      return this.nfcKsn;
   }

   public void setNfcKsn(String nfcKsn) {
      this.nfcKsn = nfcKsn;
   }

   public String getNfcPan() {
      return this.nfcPan;
   }
}
