/*
 * Holds a start block, an end block and a key store value as strings with plain accessors. Nothing
 * checks that the start comes before the end or that the values are numeric, so callers must
 * supply a valid range.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class NFCDefaultRequest implements IRequest{
    private String startBlock;
    private String endBlock;
    private String keyStore;
    
    public String getStartBlock() {
        return startBlock;
    }
    public void setStartBlock(String startBlock) {
        this.startBlock = startBlock;
    }
    public String getEndBlock() {
        return endBlock;
    }
    public void setEndBlock(String endBlock) {
        this.endBlock = endBlock;
    }
    public String getKeyStore() {
        return keyStore;
    }
    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }
}
