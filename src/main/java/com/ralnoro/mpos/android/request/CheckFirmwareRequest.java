/*
 * Parses a hex-encoded, pipe-separated string in its constructor into update type, device type and
 * version; the setters may later replace any of the three.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class CheckFirmwareRequest implements IRequest{
    private String updateType;
    private String deviceType;
    private String version;
    
    public CheckFirmwareRequest(String param){
        System.out.println("requestData : " + param);
        String requestData = DataTypeConverter.hexStringToString(param);
        // split takes a regex, so the pipe is escaped. Trailing empty fields are dropped, so
        // "A|B|" yields only two fields.
        String[] dataField = requestData.split("\\|");
        // With fewer than three fields all three values stay null. Fields past the third are
        // ignored, so "A|B|C|D" keeps A, B and C.
        if(dataField.length >= 3){
            updateType = dataField[0];
            deviceType = dataField[1];
            version = dataField[2];
        }
    }
    public String getUpdateType() {
        return updateType;
    }
    public void setUpdateType(String updateType) {
        this.updateType = updateType;
    }
    public String getDeviceType() {
        return deviceType;
    }
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    
}
