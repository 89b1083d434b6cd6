/*
 * Carries a firmware data string and a block number that setBlockNumber stores as two bytes in
 * hex.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class UpdateFirmware implements IRequest{

    /**
     * This field is public, so assigning it directly skips the two-byte encoding that
     * setBlockNumber applies.
     */
    public String blockNumber ;
    public String firmwareData;

    public String getFirmwareData() {
        return firmwareData;
    }

    public void setFirmwareData(String firmwareData) {
        this.firmwareData = firmwareData;
    }

    public String getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(String blockNumber) {
        // Low byte first: "258" (0x0102) becomes the hex of bytes 0x02, 0x01. Values over 65535
        // lose their high bits, and non-numeric text throws NumberFormatException.
        byte[] block = {(byte)Integer.valueOf(blockNumber).intValue(), (byte)(Integer.valueOf(blockNumber).intValue() >> 8)};
        this.blockNumber = DataTypeConverter.byteArrayToHexString(block);
    }

}
