/*
 * Drives the chip card slot: power on, exchange of an APDU, and power off, each as one command and
 * one reply reported to QPOSService. A reply rejected by ResultChecker ends the call without any
 * callback.
 */
package com.gardazo.xpos;

/**
 * Command sender for ICC card functions.
 * 
 * Commands in this class:
 * - sendApdu
 * - powerOffIcc
 * - powerOnIcc
 */
public class IccCommands {

    private QPOSService posService;

    protected IccCommands(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * apdu must be a hex string and is sent decoded as the payload. A reply byte 0 of 0x00 is
     * reported as failure. Otherwise byte 1 is passed on as the response length, and byte 2 gives
     * how many data bytes follow from byte 3.
     */
    protected void sendApdu(CommunicationChannel uc, String apdu) {
        CommandFrame cf = new CommandFrame(0x16, 0x70, 30, ByteUtils.hexToBytes(apdu));
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(30);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        int offset = 0;
        byte resultStatus = uc2.getByte(offset);
        if (resultStatus == 0x00) {
            posService.onReturnApduResult(false, null, 0);
            return;
        }
        final int apduResponseLen = uc2.getByte(1) & 0xFF;
        offset += 2;
        int len = uc2.getByte(offset) & 0xFF;
        byte[] apduResponseByte = uc2.readBytes(offset + 1, len);
        String apduResponse = ByteUtils.bytesToHex(apduResponseByte);
        posService.onReturnApduResult(true, apduResponse, apduResponseLen);
    }

    protected void powerOffIcc(CommunicationChannel uc) {
        CommandFrame cf = new CommandFrame(0x16, 0x80, 10);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(10);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        posService.onReturnPowerOffIccResult(true);

    }

    /**
     * After a non-zero status byte, the next 10 bytes are always taken as the ATR. Then one byte
     * is read as atrLen, followed by a length-prefixed field reported in hex as atrLenStr.
     */
    protected void powerOnIcc(CommunicationChannel uc) {
        CommandFrame cf = new CommandFrame(0x16, 0x60, 30);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(30);
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        int offset = 0;
        byte resultStatus = uc2.getByte(offset);
        if (resultStatus == 0x00) {
            posService.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        offset += 1;
        final byte[] atrByte = uc2.readBytes(offset, 10);
        final String atr = ByteUtils.bytesToHex(atrByte);
        offset += 10;

        final int atrLen = uc2.getByte(offset);
        offset += 1;

        int len = uc2.getByte(offset);
        offset += 1;
        final byte[] atrLenByte = uc2.readBytes(offset, len);

        final String atrLenStr = ByteUtils.bytesToHex(atrLenByte);
        posService.onReturnPowerOnIccResult(true, atr, atrLenStr, atrLen);
    }
}
