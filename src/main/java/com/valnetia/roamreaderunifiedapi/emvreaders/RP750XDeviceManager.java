package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * Implementation for <strong>RP750X</strong> device, which provides various methods to start/stop device, get information,
 * do beep, setup display and many more. It extends base class {@link LandiReaderBase}
 */
public final class RP750XDeviceManager extends LandiReaderBase {

    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards.
     */
    static private DeviceManager _roamDeviceManager =  null;

    private RP750XDeviceManager() {
    }

    /**
     * Returns implementation corresponding to <strong>RP750X</strong> device
     * @return {@link DeviceManager} implementation related to a specific device
     */
    public static DeviceManager getInstance() {

        if(_roamDeviceManager == null) {
            _roamDeviceManager =  new RP750XDeviceManager();
        }

        return _roamDeviceManager;
    }

    @Override
    protected String getMacAddressPrefix(){
            return "8C:DE:52";
    }

    @Override
    public DeviceType getType() {
        return DeviceType.RP750x;
    }

    /**
     * Returns an instance of private implementation of {@link DisplayControl }interface for <strong>RP750X</strong>
     * @return {@link DisplayControl} instance for controlling device's display
     */
    @Override
    public DisplayControl getDisplayControl(){
        // Created once, on first request, from the comm manager held at that moment. Later calls
        // return the same object without passing the comm manager again.
        if (mDisplayControl == null) {
            mDisplayControl = new RP750XDisplayControl(this, mCommManager);
        }

        return mDisplayControl;
    }

    /**
     * Returns an instance of private implementation of {@link KeyPadControl }interface for <strong>RP750X</strong>
     * @return {@link KeyPadControl} instance for controlling device's Keypad
     */
    @Override
    public KeyPadControl getKeypadControl() {
        // Same single lazy instance as the display control, bound to the comm manager held on
        // first request.
        if (mKeyPadControl == null) {
            mKeyPadControl = new RP750XKeyPadControl(this, mCommManager);
        }

        return mKeyPadControl;
    }

}
