package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class NFCKeyStoreResponse implements IResponse {
   private String nfcResponse;

   public NFCKeyStoreResponse(String response) {
      System.out.println("response data: " + response);
      // A null response throws NullPointerException here.
      if(response.equalsIgnoreCase("")) {
         this.nfcResponse = "0";
      } else {
         this.nfcResponse = response;
      }

      System.out.println("nfc response data: " + response);
   }

   public String getNfcResponse() {
      return this.nfcResponse;
   }
}
