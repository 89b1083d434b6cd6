package com.ralnoro.mpos.android.response;

import android.util.Log;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class ICCDLResponse implements IResponse {
   private String ownerName;
   private String registrationNumber;
   private String dateOfBirth;
   private String issuingAuthority;
   private String issueDate;
   private String dlSeqNum;
   private String validTill;
   private String classOfVehicle;

   public ICCDLResponse(String data) {
      String singleData = DataTypeConverter.hexStringToString(data);
      String s = "\\|";
      // String.split drops trailing empty strings, so fewer than eight remaining parts throws
      // ArrayIndexOutOfBoundsException from the constructor. Parts after the eighth are ignored.
      String[] splitData = singleData.split(s);
      Log.i("SPlit Data size", "" + splitData.length);
      this.ownerName = splitData[0];
      this.registrationNumber = splitData[1];
      this.dateOfBirth = splitData[2];
      this.issuingAuthority = splitData[3];
      this.issueDate = splitData[4];
      this.dlSeqNum = splitData[5];
      this.validTill = splitData[6];
      this.classOfVehicle = splitData[7];
   }

   public String getOwnerName() {
      return this.ownerName;
   }

   public String getRegistrationNumber() {
      return this.registrationNumber;
   }

   public String getDateOfBirth() {
      return this.dateOfBirth;
   }

   public String getIssuingAuthority() {
      return this.issuingAuthority;
   }

   public String getIssueDate() {
      return this.issueDate;
   }

   public String getDLSeqNum() {
      return this.dlSeqNum;
   }

   public String getValidTill() {
      return this.validTill;
   }

   public String getClassOfVehicle() {
      return this.classOfVehicle;
   }
}
