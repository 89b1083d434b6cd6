package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class BluetoothSettings implements IResponse {
   public String macAddress;
   public String bluetoothName;

   public BluetoothSettings(String bluetoothDetails) {
      String data = DataTypeConverter.hexStringToString(bluetoothDetails);
      String fieldSeperator = "\\|";
      String[] s = data.split(fieldSeperator);
      System.out.println("split data: " + s.length);
      for(int i = 0; i < s.length; i++) {
         System.out.println("BT Data is " + s[i]);
      }
      // Any other part count leaves both public fields null, so callers must allow for null.
      if(s.length == 2) {
         this.bluetoothName = s[0];
         this.macAddress = s[1];
      }
   }

   public String getMacAddress() {
      return this.macAddress;
   }

   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }

   public String getBluetoothName() {
      return this.bluetoothName;
   }

   public void setBluetoothName(String bluetoothName) {
      this.bluetoothName = bluetoothName;
   }
}
