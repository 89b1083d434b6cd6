/*
 * Holds the Bluetooth name to apply as a string, stored unchanged with no length or character
 * checks.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class SetBluetoothSettings implements IRequest{
    private String bluetoothName;
    
    public String getBluetoothName() {
        return bluetoothName;
    }
    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }
    
}
