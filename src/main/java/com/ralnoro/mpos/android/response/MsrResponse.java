package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class MsrResponse implements IResponse {
   private String track1;
   private String track2;
   private String track3;
   private String ksn;
   private String maskedPanData;
   private int trackDataLength;

   public MsrResponse(String msr) {
      // All three leading byte pairs are parsed as hex, so non-hex text there throws. Only the
      // second pair is used: doubled, it becomes trackDataLength.
      long numberEncryptionType = Long.parseLong(msr.substring(0, 2).trim(), 16);
      long numberTrack1 = Long.parseLong(msr.substring(2, 4).trim(), 16);
      this.trackDataLength = (int)numberTrack1;
      this.trackDataLength <<= 1;
      long numberTrack2 = Long.parseLong(msr.substring(4, 6).trim(), 16);
      // A zero second pair, such as "00", leaves track2, ksn and maskedPanData null.
      if(this.trackDataLength != 0) {
         // track2 keeps everything but the last 40 characters, the header included. Of those 40,
         // the first 20 are the ksn and the last 20, once converted, give the PAN.
         this.track2 = msr.substring(0, msr.length() - 40);
         this.ksn = msr.substring(msr.length() - 40, msr.length() - 20);
         msr = msr.substring(this.track2.length() + 20);
         msr = DataTypeConverter.hexStringToString(msr);
         this.setMaskedPanData(msr);
      }

   }

   public String getTrack1() {
      return this.track1;
   }

   public void setTrack1(String track1) {
      this.track1 = track1;
   }

   public String getTrack2() {
      return this.track2;
   }

   public void setTrack2(String track2) {
      this.track2 = track2;
   }

   public String getTrack3() {
      return this.track3;
   }

   public void setTrack3(String track3) {
      this.track3 = track3;
   }

   public String getKsn() {
      return this.ksn;
   }

   public void setKsn(String ksn) {
      this.ksn = ksn;
   }

   public String getMaskedPanData() {
      return this.maskedPanData;
   }

   public void setMaskedPanData(String maskedPanData) {
      // The setter itself masks: "4111111111111111" becomes "411111*********1111". Fewer than six
      // characters throws.
      this.maskedPanData = maskedPanData.substring(0, 6) + "*********" + maskedPanData.substring(maskedPanData.length() - 4);
   }
}
