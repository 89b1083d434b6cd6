/*
 * Holds the version details a reader reports and renders them as JSON text. A Builder takes the
 * hardware type up front, stores plain strings as given, and turns boot, control, user and
 * parameter file version strings into FileVersionInfo objects through FileVersionInfo.newInstance.
 * build() then copies each value into a new instance. getFileVersionInfoFor searches the file
 * versions in a fixed order, and toString writes only the values that are set.
 */
package com.valnetia.roamreaderunifiedapi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Version snapshot of a reader. Fields are package-private and are only filled through
 * Builder, which writes them into its own working instance.
 */
public final class ReaderVersionInfo implements Serializable {
    /**
     * Set by the Builder constructor; it is the one value the Builder requires.
     */
    String hardwareType;
    FileVersionInfo bootFileVersion;
    FileVersionInfo controlFileVersion;
    /**
     * Raw list; after Builder.userFileVersions it holds one FileVersionInfo per input string, in
     * input order, and it stays null if that setter is never called.
     */
    List userFileVersions;
    /**
     * Same shape as userFileVersions, filled by Builder.parameterFileVersions and null until then.
     */
    List parameterFileVersions;
    String keyVersion;
    String pedVersion;
    String fontFileVersion;
    String productSerialNumber;
    String bluetoothMacAddress;
    String emvKernelVersion;

    /**
     * Gives Builder an empty working instance whose fields its setters write directly.
     */
    ReaderVersionInfo() {
    }

    /**
     * Copies every field from the builder's working instance through its getters. The two lists
     * are copied by reference, so the built object and the builder share them. Later Builder calls
     * replace the builder's fields but leave this object unchanged, and build() can be called
     * again for a new snapshot.
     */
    ReaderVersionInfo(Builder b) {
        hardwareType = b.info.getHardwareType();
        bootFileVersion = b.info.getBootFileVersion();
        controlFileVersion = b.info.getControlFileVersion();
        userFileVersions = b.info.getUserFileVersions();
        parameterFileVersions = b.info.getParameterFileVersions();
        keyVersion = b.info.getKeyVersion();
        pedVersion = b.info.getPedVersion();
        fontFileVersion = b.info.getFontFileVersion();
        productSerialNumber = b.info.getProductSerialNumber();
        bluetoothMacAddress = b.info.getBluetoothMacAddress();
        emvKernelVersion = b.info.getEmvKernelVersion();
    }

    /**
     * Returns the first stored file version for which fileToMatch.namePortionMatches reports a
     * match, checking boot, then control, then each user file in list order, then each parameter
     * file; null when nothing matches. Example: if a name matches both the control file and a user
     * file, the control file entry is returned.
     */
    public final FileVersionInfo getFileVersionInfoFor(FileVersionInfo fileToMatch) {
        if (fileToMatch.namePortionMatches(bootFileVersion)) {
            return bootFileVersion;
        }
        if (fileToMatch.namePortionMatches(controlFileVersion)) {
            return controlFileVersion;
        }

        for (FileVersionInfo info : (List<FileVersionInfo>)userFileVersions) {
            if (fileToMatch.namePortionMatches(info)) {
                return info;
            }
        }

        for (FileVersionInfo info : (List<FileVersionInfo>)parameterFileVersions) {
            if (fileToMatch.namePortionMatches(info)) {
                return info;
            }
        }

        return null;
    }

    /**
     * The getters of product version
     */
    public final String getHardwareType() {
        return hardwareType;
    }

    public final FileVersionInfo getBootFileVersion() {
        return bootFileVersion;
    }

    public final FileVersionInfo getControlFileVersion() {
        return controlFileVersion;
    }

    public final List getUserFileVersions() {
        return userFileVersions;
    }

    public final List getParameterFileVersions() {
        return parameterFileVersions;
    }

    public final String getKeyVersion() {
        return keyVersion;
    }

    public final String getPedVersion() {
        return pedVersion;
    }

    public final String getFontFileVersion() {
        return fontFileVersion;
    }

    public final String getProductSerialNumber() {
        return productSerialNumber;
    }

    public final String getBluetoothMacAddress() {
        return bluetoothMacAddress;
    }

    public final String getEmvKernelVersion(){
        return emvKernelVersion;
    }

    @Override
    public final String toString() {
        // Null fields are left out rather than written as JSON null.
        JSONObject jsonObject = new JSONObject();

        try {
            if (null != getEmvKernelVersion()) {
                jsonObject.put("emv_kernel_version", getEmvKernelVersion());
            }

            if (null != getHardwareType()) {
                jsonObject.put("hardware_type", getHardwareType());
            }

            if (null != getPedVersion()) {
                jsonObject.put("ped_version", getPedVersion());
            }

            if (null != getKeyVersion()) {
                jsonObject.put("key_version", getKeyVersion());
            }

            if (null != getFontFileVersion()) {
                jsonObject.put("font_file_version", getFontFileVersion());
            }

            if (null != getProductSerialNumber()) {
                jsonObject.put("product_serial_number", getProductSerialNumber());
            }

            if (null != getBluetoothMacAddress()) {
                jsonObject.put("bluetooth_mac_address", getBluetoothMacAddress());
            }

            if (null != getBootFileVersion()) {
                // The nested file version is parsed from its own toString output, so that output
                // has to be JSON object text; otherwise a JSONException ends the filling early.
                jsonObject.put("boot_file_version", new JSONObject(getBootFileVersion().toString()));
            }

            if (null != getControlFileVersion()) {
                jsonObject.put("control_file_version", new JSONObject(getControlFileVersion().toString()));
            }

            // The key is written only when at least one non-null entry exists, so a null list, an
            // empty list or a list of only nulls all leave user_file_version out; entries keep
            // list order in the array.
            if (null != getUserFileVersions()
                    && getUserFileVersions().size() != 0) {
                JSONArray jsonUserFiles = new JSONArray();
                FileVersionInfo userFile;
                JSONObject user_file_version;
                for (Object userFileVersion : (List<FileVersionInfo>) getUserFileVersions()) {
                    userFile = (FileVersionInfo) userFileVersion;
                    if (userFile == null) {
                        continue;
                    }
                    user_file_version = new JSONObject(userFile.toString());
                    jsonUserFiles.put(user_file_version);
                }
                if(jsonUserFiles.length() != 0) {
                    jsonObject.put("user_file_version", jsonUserFiles);
                }
            }

            // Same rules as the user files, under the parameter_file_version key.
            if (null != getParameterFileVersions()
                    && getParameterFileVersions().size() != 0) {
                JSONArray jsonParamFiles = new JSONArray();
                FileVersionInfo paramFile;
                JSONObject parameter_file_version;
                for (Object paramFileVersion : (List<FileVersionInfo>) getParameterFileVersions()) {
                    paramFile = (FileVersionInfo) paramFileVersion;
                    if (paramFile == null) {
                        continue;
                    }
                    parameter_file_version = new JSONObject(paramFile.toString());
                    jsonParamFiles.put(parameter_file_version);
                }
                if (jsonParamFiles.length() != 0) {
                    jsonObject.put("parameter_file_version", jsonParamFiles);
                }
            }


        } catch (JSONException e) {
            // A JSONException is only logged; the text of whatever keys were added before it is
            // still returned.
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Collects values into one working instance; each setter overwrites the previous value and
     * returns this for chaining.
     */
    public static class Builder {
        ReaderVersionInfo info = new ReaderVersionInfo();

        /**
         * All values other than the hardware type stay null unless their setters are called.
         */
        public Builder(String hardwareType) {
            this.info.hardwareType = hardwareType;
        }

        public Builder bootFileVersion(String aString) {
            this.info.bootFileVersion = FileVersionInfo.newInstance(aString);
            return this;
        }

        public Builder controlFileVersion(String aString) {
            this.info.controlFileVersion = FileVersionInfo.newInstance(aString);
            return this;
        }

        public Builder userFileVersions(List aList) {
            this.info.userFileVersions = convertToFileVersions(aList);
            return this;
        }

        public Builder parameterFileVersions(List aList) {
            this.info.parameterFileVersions = convertToFileVersions(aList);
            return this;
        }

        public Builder keyVersion(String aString) {
            this.info.keyVersion = aString;
            return this;
        }

        public Builder pedVersion(String aString) {
            this.info.pedVersion = aString;
            return this;
        }

        public Builder emvKernelVersion(String aString){
            this.info.emvKernelVersion = aString;
            return this;
        }

        public Builder fontFileVersion(String aString) {
            this.info.fontFileVersion = aString;
            return this;
        }

        public Builder productSerialNumber(String aString) {
            this.info.productSerialNumber = aString;
            return this;
        }

        public Builder bluetoothMacAddress(String aString) {
            this.info.bluetoothMacAddress = aString;
            return this;
        }

        /**
         * Maps each element, which must be a String or a ClassCastException is thrown, through
         * FileVersionInfo.newInstance, keeping order and size; two strings give a two-element
         * list.
         */
        private static ArrayList convertToFileVersions(List aList) {
            ArrayList result = new ArrayList(aList.size());

            for(Iterator it = aList.iterator(); it.hasNext(); ) {
                String str = (String)it.next();
                result.add(FileVersionInfo.newInstance(str));
            }

            return result;
        }

        public ReaderVersionInfo build() {
            return new ReaderVersionInfo(this);
        }
    }
}
