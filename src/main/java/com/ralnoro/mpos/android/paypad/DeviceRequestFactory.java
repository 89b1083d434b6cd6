/*
 * Turns a hex command code and its parameter string into a PaypadRequest. The request carries the
 * RequestType from ProtocolMapping.kpcToRequest and, for four command IDs, a request object built
 * from the parameters.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.request.CSRKeyRequest;
import com.ralnoro.mpos.android.request.CheckFirmwareRequest;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.KeyInjectorRequest;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

public class DeviceRequestFactory {
    private static IRequest requestObj;
    
    public static PaypadRequest getRequestObj(String commandCode, String params) {
        int requestID = 0;
        try {
            // A code missing from kpcToMap makes the unboxing throw; requestID then stays 0, which
            // matches no case, so requestObj is null.
            requestID = (Integer) ProtocolMapping.kpcToMap.get(commandCode);
        } catch (Exception ex) {
            LogUtils.write("Request", "Undefined request ID " + requestID + " " + ex.getMessage());
        }
        PaypadRequest paypadRequest = new PaypadRequest();
        // The static field is cleared on each call so an unmatched ID never returns the previous
        // call's object.
        requestObj = null;
        switch (requestID) {

            case AppPrototcol.CHECK_FIRMWARE_UPDATE:
                requestObj = new CheckFirmwareRequest(params);
                break;
            case AppPrototcol.KEY_INJECTION:
                requestObj = new KeyInjectorRequest(params);
                break;
            case AppPrototcol.CSR_KEY_INJECTION:
                requestObj = new CSRKeyRequest(params);
                break;
            case AppPrototcol.DEV_POWER_STATUS:
                requestObj = new DevPowerManagement(params);
                break;

        }
        // Set for every code, even when requestObj is null.
        paypadRequest.setRequestType((RequestType) ProtocolMapping.kpcToRequest.get(commandCode));
        paypadRequest.setRequestObj(requestObj);

        return paypadRequest;
    }

}
