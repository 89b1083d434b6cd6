/*
 * Rebuilds a DeviceInfo from a Parcel by reading the channel as a Serializable, then the name and
 * identifier strings.
 */
package com.landicorp.emv.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

final class DeviceInfoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
    	DeviceInfo deviceInfo = new DeviceInfo();
    	// Parcel reads are positional, so this order must match the order the parcel was written.
    	deviceInfo.setDevChannel((CommunicationManagerBase.DeviceCommunicationChannel) source.readSerializable());
        deviceInfo.setName(source.readString());
        deviceInfo.setIdentifier(source.readString());
        return deviceInfo;
    }
    @Override
    public Object[] newArray(int size) {
        return new DeviceInfo[size];
    }
}
