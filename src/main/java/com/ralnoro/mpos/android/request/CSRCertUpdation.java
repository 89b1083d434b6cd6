/*
 * Carries a block number and its data as strings; the block number is not stored as given but
 * re-encoded as two bytes in hex.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CSRCertUpdation implements IRequest{
    private String blockNo;
    private String csrData;
    
    public String getBlockNo() {
        return blockNo;
    }
    public void setBlockNo(String blockNo) {
        // Parses the decimal text and keeps its low byte, then the next byte, so "300" (0x012C)
        // becomes the hex of bytes 0x2C, 0x01. Bits above 16 are dropped, and non-numeric text
        // throws NumberFormatException.
        byte[] data = {(byte)Integer.valueOf(blockNo).intValue(), (byte)(Integer.valueOf(blockNo).intValue() >> 8)};
        this.blockNo = DataTypeConverter.byteArrayToHexString(data);
    }
    public String getCsrData() {
        return csrData;
    }
    public void setCsrData(String csrData) {
        this.csrData = csrData;
    }
    
}
