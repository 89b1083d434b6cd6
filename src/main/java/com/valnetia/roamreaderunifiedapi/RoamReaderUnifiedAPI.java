/*
 * Static entry point to the library. It lists the supported reader types and hands out managers: a
 * per-type singleton for one type, or the auto-detect manager for a list of types. It also holds
 * the global settings for posting responses on the UI thread and for debug logging. Its update
 * check reads each subfile version from a UNS file and compares it with what the reader reports.
 */
package com.valnetia.roamreaderunifiedapi;

import com.landicorp.uns.unsUtil;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.FileVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G2XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.G4XDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP100xDeviceManager;
import com.valnetia.roamreaderunifiedapi.magstripereaders.RP170cDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public final class RoamReaderUnifiedAPI {
    /**
     * Filled once by the static block; getSupportedDevices returns this same list object, so
     * changes made by a caller alter it.
     */
    private static List supportedDevices = new ArrayList();
    /**
     * Defaults to true; the setter accepts any Boolean, including null, and the getter returns it
     * unchanged.
     */
    private static Boolean postResponseOnUiThreadEnabled = true;

    static {
        supportedDevices.add(DeviceType.G4x);
        supportedDevices.add(DeviceType.RP100x);
        supportedDevices.add(DeviceType.RP170c);
        supportedDevices.add(DeviceType.RP350x);
        supportedDevices.add(DeviceType.RP450c);
        supportedDevices.add(DeviceType.RP750x);
        supportedDevices.add(DeviceType.G2x);
    }

    public static Boolean postResponseOnUIThread() {
        return postResponseOnUiThreadEnabled;
    }

    public static void setPostResponseOnUIThread(Boolean value) {
        RoamReaderUnifiedAPI.postResponseOnUiThreadEnabled = value;
    }

    private RoamReaderUnifiedAPI() {

    }

    public static java.util.List getSupportedDevices() {
        return supportedDevices;
    }

    /**
     * Returns an instance of the DeviceManager for the specified device type.
     *
     * @param deviceType Device to support
     * @return Device manager that will support the specified device type
     */
    public static DeviceManager getDeviceManager(DeviceType deviceType) {
        // The version is logged on every call, even when deviceType is null.
        LogUtils.write("RoamReaderUnifiedAPI", "API version::" + getApiVersion());
        if (deviceType == null) {
            return null;
        }

        // Each listed type maps to that manager's getInstance(); any other constant returns null.
        switch (deviceType) {
            case G4x:
                return G4XDeviceManager.getInstance();
            case RP100x:
                return RP100xDeviceManager.getInstance();
            case RP170c:
                return RP170cDeviceManager.getInstance();
            case RP350x:
                return RP350XDeviceManager.getInstance();
            case RP450c:
                return RP450cDeviceManager.getInstance();
            case RP750x:
                return RP750XDeviceManager.getInstance();
            case G2x:
                return G2XDeviceManager.getInstance();
            default:
                return null;
        }
    }

    /**
     * Returns an instance of the DeviceManager for the specified list of device types.
     *
     * @param deviceTypes ArrayList of Devices to support
     * @return Device manager that will support the specified device types
     */
    public static DeviceManager getDeviceManager(java.util.List deviceTypes) {
        // A null or empty list returns null; the list's elements are not checked here.
        if (!(deviceTypes == null || deviceTypes.size() == 0)) {
            return AutoDetectDeviceManager.getInstance(deviceTypes);
        } else {
            return null;
        }
    }

    public static void enableDebugLogging(Boolean enable) {
        LogUtils.enableLogging(enable);
    }

    public static String getApiVersion() {
        return "1.5.5";
    }

    public static java.util.List getUnsFileVersionInfo(String unsFilePath) {
        unsUtil unsUtil = new unsUtil();

        int fileCount = unsUtil.unsUtil_GetSubFileCount(unsFilePath);
        // A negative count is clamped to 0, so the method returns an empty list.
        fileCount = fileCount >= 0 ? fileCount : 0;

        List fileVersionInfoList = new ArrayList(fileCount);

        for (int i = 0; i < fileCount; i++) {
            // Subfiles are indexed from 0 to fileCount - 1; entries for which newInstance returns
            // null are skipped, so the list can hold fewer than fileCount items.
            FileVersionInfo fileVersionInfo = FileVersionInfo.newInstance(unsUtil.unsUtil_GetSubFileVersionInfo(unsFilePath, i));

            if (fileVersionInfo != null) {
                fileVersionInfoList.add(fileVersionInfo);
            }
        }

        return fileVersionInfoList;
    }

    /**
     * Returns true at the first file that the reader lacks or that is newer than the reader's
     * copy, and false for an empty list. Elements must be FileVersionInfo or the cast throws.
     */
    public static boolean isUpdateRequired(java.util.List unsFileVersionInfoList, ReaderVersionInfo readerVersionInfo) {
        for (Object aUnsFileVersionInfoList : unsFileVersionInfoList) {
            final FileVersionInfo org = (FileVersionInfo) aUnsFileVersionInfoList;
            final FileVersionInfo fileVersionInfo = readerVersionInfo.getFileVersionInfoFor(org);

            if (null == fileVersionInfo) {
                return true;
            }

            if (org.isNewerThan(fileVersionInfo)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUpdateRequired(String unsFilePath, ReaderVersionInfo readerVersionInfo) {
        // If the UNS file reports no subfiles, the list is empty and the result is false.
        return isUpdateRequired(getUnsFileVersionInfo(unsFilePath), readerVersionInfo);
    }
}
