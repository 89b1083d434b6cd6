/*
 * Takes hex-encoded key text in its constructor, converts it once with
 * DataTypeConverter.hexStringToString, and exposes the result through getFirmwareData and the
 * public field firmwareKeyData.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CSRKeyRequest  implements IRequest{
    public String firmwareKeyData;
    
    public CSRKeyRequest(String key){
        System.out.println("Data : received");
        this.firmwareKeyData = DataTypeConverter.hexStringToString(key);
    }
    
    public String getFirmwareData() {
        return firmwareKeyData;
    }
    
}
