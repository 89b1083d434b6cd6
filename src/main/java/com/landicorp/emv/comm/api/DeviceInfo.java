/*
 * Carries one device found by a search: its channel, name, identifier and a Bluetooth pairing
 * flag, filled in through setters. Audio-jack entries built by searchDevices have a null name and
 * identifier. writeToParcel writes the channel, the name and then the identifier, and leaves out
 * the pairing flag.
 */
package com.landicorp.emv.comm.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;

/**
 * 搜索到设备包含信息的实体类
 *
 */
public class DeviceInfo implements Parcelable{
	private DeviceCommunicationChannel devChannel = null;
	private String name = null;
	private String identifier = null;

	private boolean btPairedStatus = false;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public DeviceCommunicationChannel getDevChannel() {
		return devChannel;
	}
	public void setDevChannel(DeviceCommunicationChannel devChannel) {
		this.devChannel = devChannel;
	}
	public boolean getBtPairedStatus() {
		return btPairedStatus;
	}
	public void setBtPairedStatus(boolean btPairedStatus) {
		this.btPairedStatus = btPairedStatus;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(devChannel);
		dest.writeString(name);
		dest.writeString(identifier);		
	}
	/**
	 * Reads through this creator must take the fields in the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator CREATOR = new DeviceInfoCreator();



}
