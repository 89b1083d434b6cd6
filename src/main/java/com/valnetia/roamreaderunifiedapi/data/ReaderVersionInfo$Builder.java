package com.valnetia.roamreaderunifiedapi.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Every setter mutates one ReaderVersionInfo. build copies its fields into a new instance, so
 * later calls do not change objects already built, apart from the shared lists.
 */
public class ReaderVersionInfo$Builder {
    ReaderVersionInfo info = new ReaderVersionInfo();

    public ReaderVersionInfo$Builder(String hardwareType) {
        this.info.hardwareType = hardwareType;
    }

    public ReaderVersionInfo$Builder bootFileVersion(String aString) {
        this.info.bootFileVersion = FileVersionInfo.newInstance(aString);
        return this;
    }

    public ReaderVersionInfo$Builder controlFileVersion(String aString) {
        this.info.controlFileVersion = FileVersionInfo.newInstance(aString);
        return this;
    }

    public ReaderVersionInfo$Builder userFileVersions(List aList) {
        this.info.userFileVersions = convertToFileVersions(aList);
        return this;
    }

    public ReaderVersionInfo$Builder parameterFileVersions(List aList) {
        this.info.parameterFileVersions = convertToFileVersions(aList);
        return this;
    }

    public ReaderVersionInfo$Builder keyVersion(String aString) {
        this.info.keyVersion = aString;
        return this;
    }

    public ReaderVersionInfo$Builder pedVersion(String aString) {
        this.info.pedVersion = aString;
        return this;
    }

    public ReaderVersionInfo$Builder emvKernelVersion(String aString){
        this.info.emvKernelVersion = aString;
        return this;
    }

    public ReaderVersionInfo$Builder fontFileVersion(String aString) {
        this.info.fontFileVersion = aString;
        return this;
    }

    public ReaderVersionInfo$Builder productSerialNumber(String aString) {
        this.info.productSerialNumber = aString;
        return this;
    }

    public ReaderVersionInfo$Builder bluetoothMacAddress(String aString) {
        this.info.bluetoothMacAddress = aString;
        return this;
    }

    /**
     * Each element must be a String, or the cast throws ClassCastException. A null list throws
     * NullPointerException. Order and size are preserved, and null elements are passed on to
     * newInstance.
     */
    private static ArrayList convertToFileVersions(List aList) {
        ArrayList result = new ArrayList(aList.size());

        for(Iterator it = aList.iterator(); it.hasNext(); ) {
            String str = (String)it.next();
            result.add(FileVersionInfo.newInstance(str));
        }

        return result;
    }

    /**
     * Each call returns a new instance with the values set so far.
     */
    public ReaderVersionInfo build() {
        return new ReaderVersionInfo(this);
    }
}
