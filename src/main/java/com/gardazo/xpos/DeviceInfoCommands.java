/*
 * Queries the device for identity, key serial numbers and hardware status, one command each, and
 * hands the parsed values to QPOSService as string maps. Each method sends a fixed CommandFrame
 * and waits with the same timeout. If ResultChecker rejects the reply it returns silently;
 * otherwise it walks the payload as a run of length-prefixed fields with a running offset.
 * getPosId and getKsn both report through onQposIdResult, so a listener tells them apart only by
 * the map's keys.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Command sender for device information functions.
 */
public class DeviceInfoCommands {

    private QPOSService posService;

    protected DeviceInfoCommands(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Payload order is PSAM id and POS id as hex, then merchant id and vendor code as text, then
     * optionally device number and PSAM number as text. The last two are read together when any
     * byte remains after vendor code; otherwise both are reported as empty strings.
     */
    protected void getPosId(CommunicationChannel uc) {
        CommandFrame cf = new CommandFrame(0x10, 0x0, 15);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(15);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        SdkLog.logDebug("pos id : " + ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length())));
        int dataLen = uc2.length();
        int offset = 0;
        int len = uc2.getByte(offset++);
        String psamId = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String posId = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String merchantId = new String(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String vendorCode = new String(uc2.readBytes(offset, len));
        offset += len;
        String deviceNumber = "";
        String psamNo = "";
        if (offset < dataLen) {
            len = uc2.getByte(offset++);
            deviceNumber = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            psamNo = new String(uc2.readBytes(offset, len));
        }
        Hashtable<String, String> posIdTable = new Hashtable<>();
        posIdTable.put("posId", posId);
        posIdTable.put("psamId", psamId);
        posIdTable.put("merchantId", merchantId);
        posIdTable.put("vendorCode", vendorCode);
        posIdTable.put("deviceNumber", deviceNumber);
        posIdTable.put("psamNo", psamNo);
        posService.onQposIdResult(posIdTable);

    }

    /**
     * Reads four hex fields in order: uid, track KSN, EMV KSN and PIN KSN. There is no optional
     * trailer.
     */
    protected void getKsn(CommunicationChannel uc) {
        CommandFrame cf = new CommandFrame(0x11, 0x40, 5);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(5);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        SdkLog.logDebug("ksn : " + ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length())));
        int offset = 0;
        int len = uc2.getByte(offset++);
        String uid = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String trackKsn = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String emvKsn = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String pinKsn = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("pinKsn", pinKsn);
        map.put("trackKsn", trackKsn);
        map.put("emvKsn", emvKsn);
        map.put("uid", uid);
        posService.onQposIdResult(map);
    }

    /**
     * Reads three text version fields, a battery reading, five flag fields and an optional
     * encryption-mode field, and reports every value as a string through onQposInfoResult.
     */
    protected void getDeviceInfo(CommunicationChannel uc) {
        CommandFrame cf = new CommandFrame(0x11, 0x30, 5);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(5);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        SdkLog.logDebug("device info : " + ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length())));

        int dataLen = uc2.length();
        int offset = 0;
        int len = uc2.getByte(offset++);
        String bootloaderVersion = new String(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String firmwareVersion = new String(uc2.readBytes(offset, len));
        offset += len;
        len = uc2.getByte(offset++);
        String hardwareVersion = new String(uc2.readBytes(offset, len));
        offset += len;
        int batteryLevelLen = uc2.getByte(offset++);
        SdkLog.logDebug("batteryLevelLen:" + batteryLevelLen);

        // The battery field is read as an integer of whatever width its length byte gives and
        // reported with a " mV" suffix. For example, if bytesToInt yields 3900, the value is "3900
        // mV".
        String batteryLevel = ByteUtils.bytesToInt(uc2.readBytes(offset, batteryLevelLen)) + " mV";
        offset += batteryLevelLen;
        len = uc2.getByte(offset++);
        // Each flag is false only when its hex form is exactly "00", so a one-byte 0x01 gives true
        // and 0x00 gives false. Any other length or value also counts as true. The first flag is
        // reported as isCharging.
        boolean in = !"00".equals(ByteUtils.bytesToHex(uc2.readBytes(offset, len)));
        offset += len;
        len = uc2.getByte(offset++);
        boolean usb = !"00".equals(ByteUtils.bytesToHex(uc2.readBytes(offset, len)));
        offset += len;
        len = uc2.getByte(offset++);
        boolean track1 = !"00".equals(ByteUtils.bytesToHex(uc2.readBytes(offset, len)));
        offset += len;
        len = uc2.getByte(offset++);
        boolean track2 = !"00".equals(ByteUtils.bytesToHex(uc2.readBytes(offset, len)));
        offset += len;
        len = uc2.getByte(offset++);
        boolean track3 = !"00".equals(ByteUtils.bytesToHex(uc2.readBytes(offset, len)));
        offset += len;
        String dataEncryptionMode = "";
        // The encryption mode is optional; with no bytes left it is reported as an empty string.
        if (offset < dataLen) {
            len = uc2.getByte(offset++);
            dataEncryptionMode = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
        }

        Hashtable<String, String> map = new Hashtable<String, String>();
        map.put("isSupportedTrack1", String.valueOf(track1));
        map.put("isSupportedTrack2", String.valueOf(track2));
        map.put("isSupportedTrack3", String.valueOf(track3));
        map.put("bootloaderVersion", bootloaderVersion);
        map.put("firmwareVersion", firmwareVersion);
        map.put("isUsbConnected", String.valueOf(usb));
        map.put("isCharging", String.valueOf(in));
        map.put("batteryLevel", batteryLevel);
        map.put("hardwareVersion", hardwareVersion);
        map.put("dataEncryptionMode", dataEncryptionMode);
        posService.onQposInfoResult(map);
    }

}
