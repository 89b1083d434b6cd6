/*
 * Callback through which DeviceResponse delivers parsed responses and incoming device requests.
 */
package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.paypad.PayPadResponse;

public interface IPaypadListener {
    void processResponse(PayPadResponse payPadResponse);
    
    void processRequest(IRequest request);
}
