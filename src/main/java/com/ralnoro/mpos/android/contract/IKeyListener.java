/*
 * Callback that DeviceResponse calls for command codes 2305 and 2308.
 */
package com.ralnoro.mpos.android.contract;

import com.ralnoro.mpos.android.paypad.PayPadResponse;

public interface IKeyListener {
    void KeyListnere(PayPadResponse payPadResponse);
}
