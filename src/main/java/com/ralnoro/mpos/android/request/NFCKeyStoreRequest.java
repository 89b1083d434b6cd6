/*
 * Holds NFC data and a key index as strings. The accessors are named getmNfcData, setmNfcData,
 * getkeyIndex and setkeyIndex, and they store values unchanged.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCKeyStoreRequest implements IRequest{
    private String nfcData;
    private String keyIndex;

    public String getmNfcData() {
        return nfcData;
    }

    public void setmNfcData(String nfcData) {
        this.nfcData = nfcData;
    }

    public String getkeyIndex() {
        return keyIndex;
    }

    public void setkeyIndex(String keyIndex) {
        this.keyIndex = keyIndex;
    }
    
}
