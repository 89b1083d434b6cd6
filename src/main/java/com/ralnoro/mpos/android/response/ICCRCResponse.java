package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class ICCRCResponse implements IResponse {
   private String ownerName;
   private String registrationNum;
   private String registrationValidity;
   private String issuingAuthority;
   private String ownerSerial;
   private String insuranceCompanyName;
   private String insPolicyNum;
   private String insuranceType;
   private String insuranceValidTill;
   private String rcData;

   public ICCRCResponse(String data) {
      String singleData = DataTypeConverter.hexStringToString(data);
      String s = "\\|";
      // If fewer than nine parts remain after split drops trailing empty strings, the indexing
      // throws ArrayIndexOutOfBoundsException out of the constructor. Extra parts are ignored.
      String[] splitData = singleData.split(s);
      this.ownerName = splitData[0];
      this.registrationNum = splitData[1];
      this.registrationValidity = splitData[2];
      this.issuingAuthority = splitData[3];
      this.ownerSerial = splitData[4];
      this.insuranceCompanyName = splitData[5];
      this.insPolicyNum = splitData[6];
      this.insuranceType = splitData[7];
      this.insuranceValidTill = splitData[8];
   }

   /**
    * Nothing in this class but setRcData assigns it, so it is null until that is called.
    */
   public String getRcData() {
      return this.rcData;
   }

   public void setRcData(String rcData) {
      this.rcData = rcData;
   }

   public String getOwnerName() {
      return this.ownerName;
   }

   public String getRegistrationNum() {
      return this.registrationNum;
   }

   public String getRegistrationValidity() {
      return this.registrationValidity;
   }

   public String getIssuingAuthority() {
      return this.issuingAuthority;
   }

   public String getOwnerSerial() {
      return this.ownerSerial;
   }

   public String getInsuranceCompanyName() {
      return this.insuranceCompanyName;
   }

   public String getInsPolicyNum() {
      return this.insPolicyNum;
   }

   public String getInsurancetype() {
      return this.insuranceType;
   }

   public String getInsuranceValidTill() {
      return this.insuranceValidTill;
   }
}
