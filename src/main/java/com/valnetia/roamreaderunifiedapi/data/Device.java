/*
 * A value object for a found reader, with equals and hashCode built from the same three fields so
 * it can serve as a hash key. name and identifier have setters. Changing identifier after the
 * object is in a HashSet or HashMap changes its hash code, and the collection can then no longer
 * find it.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader found by a search: its type, how it is reached, its name and its identifier (the
 * Bluetooth address, or "Audio Jack"). Two devices are equal when type, connection and identifier
 * match, whatever their names.
 */
public class Device {
    private final DeviceType deviceType;
    private final CommunicationType connectionType;
    /**
     * Left out of equals and hashCode, so a rename never changes identity.
     */
    private String name;
    private String identifier;

    public Device(DeviceType deviceType, CommunicationType connectionType, String name, String identifier) {
        this.deviceType = deviceType;
        this.connectionType = connectionType;
        this.name = name;
        this.identifier = identifier;
    }

    public final DeviceType getDeviceType() {
        return deviceType;
    }

    public final CommunicationType getConnectionType() {
        return connectionType;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Device)) {
            return false;
        }
        Device other = (Device) object;
        // Enum fields compare with ==. The identifier test counts two nulls as equal and never
        // calls equals on null.
        return deviceType == other.deviceType && connectionType == other.connectionType
                && (identifier == null ? other.identifier == null : identifier.equals(other.identifier));
    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier mix of deviceType, connectionType and identifier, with null
        // counted as 0. It leaves out name, so devices that are equal also hash alike.
        int result = deviceType == null ? 0 : deviceType.hashCode();
        result = 31 * result + (connectionType == null ? 0 : connectionType.hashCode());
        return 31 * result + (identifier == null ? 0 : identifier.hashCode());
    }

    @Override
    public String toString() {
        // Includes the name, so two equal devices can print differently.
        return "Device{" + deviceType + ", " + connectionType + ", " + name + ", " + identifier + "}";
    }
}
