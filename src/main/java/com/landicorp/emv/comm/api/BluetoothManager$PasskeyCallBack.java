package com.landicorp.emv.comm.api;

/**
 * Receives a pass key as an int through onPasskey.
 */
public interface BluetoothManager$PasskeyCallBack
{
    public void onPasskey(int passKey);
}
