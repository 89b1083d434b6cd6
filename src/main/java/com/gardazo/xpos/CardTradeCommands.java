/*
 * Builds the card-reading and PIN requests of a trade, sends each as one CommandFrame over the
 * given CommunicationChannel and turns the reply into a QPOSService callback. Each sender encodes
 * its arguments as length-prefixed fields and waits on receiveResult with the same timeout it
 * sent. It returns early on a reply that ResultChecker rejects, then reads fields by a running
 * offset. Both trade starters hand a swipe to parseSwipeResult, while a chip card is reported as
 * ICC with no data.
 */
package com.gardazo.xpos;

import java.util.Hashtable;

/**
 * Command sender for card transaction functions.
 */
public class CardTradeCommands {

    private QPOSService posService;

    protected CardTradeCommands(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Returns false only when the reply says a chip card was read; a swipe, a rejected reply or a
     * non-zero subtype all return true. The payload is [keyIndex length][keyIndex][3][randomKey
     * length][randomKey][PIN flag]. So keyIndex "01", an empty randomKey and any mode other than
     * CHECK_CARD_NO_IPNUT_PIN give 02 30 31 03 00 00.
     */
    protected boolean pollIccTrade(CommunicationChannel uc, String keyIndex, int timeout, String randomKey) {
        byte[] keyIndexArrays = new byte[0];
        int keyIndexLength = 0;
        // randomKey fills the second field. A value made only of spaces passes this check but
        // trims to zero bytes, giving the same empty field as null.
        if (randomKey != null && !"".equals(randomKey)) {
            keyIndexArrays = randomKey.trim().getBytes();
            keyIndexLength = keyIndexArrays.length;
        }

        byte[] randomKeyArrays = new byte[0];
        int randomKeyLength = 0;
        if (keyIndex != null && !"".equals(keyIndex)) {
            randomKeyArrays = keyIndex.trim().getBytes();
            randomKeyLength = randomKeyArrays.length;
        }

        int offset = 0;
        // The 4 extra bytes are the two length bytes, the separator 3 and the trailing PIN flag.
        byte[] sendArrays = new byte[1 + 1 + randomKeyLength + 1 + keyIndexLength + 1];
        // The cast keeps only the low 8 bits, so a field longer than 255 bytes no longer matches
        // its length byte.
        sendArrays[offset++] = (byte) randomKeyLength;
        System.arraycopy(randomKeyArrays, 0, sendArrays, offset, randomKeyLength);
        sendArrays[offset + randomKeyLength] = 3;
        offset = offset + randomKeyLength + 1;
        sendArrays[offset++] = (byte) keyIndexLength;
        System.arraycopy(keyIndexArrays, 0, sendArrays, offset, keyIndexLength);

        offset += keyIndexLength;
        // last byte is 1 when the trade mode does not ask for PIN input
        if (posService.getDoTradeMode() == QPOSService.DoTradeMode.CHECK_CARD_NO_IPNUT_PIN) {
            sendArrays[offset] = 1;
        } else {
            sendArrays[offset] = 0;

        }
        CommandFrame cf = new CommandFrame(0x16, 0x20, timeout, sendArrays);
        uc.sendCommand(cf);

        boolean isOnline = true;
        PacketReader uc2 = uc.receiveResult(timeout);
        if (ResultChecker.isResultValid(uc2)) {
            if (uc2.getSubType() == 0x00) {
                String result = ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length()));
                SdkLog.logDebug("poll card result:" + result);
                // Byte 0 of the reply gives the card type: 0x01 is a chip card, and any other
                // value is treated as a swipe.
                byte[] consumerResult = uc2.readBytes(0, 1);
                if (consumerResult[0] == 0x01) {
                    posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                    isOnline = false;
                } else {
                    QPOSService.DoTradeResult flag = QPOSService.DoTradeResult.MCR;
                    parseSwipeResult(flag, uc2);
                }
            } else {
                SdkLog.logDebug("uc.result() error = " + ByteUtils.bytesToHex(new byte[] { uc2.getSubType() }));
                // Any non-zero subtype is reported as TIMEOUT, whatever its value.
                posService.onError(QPOSService.Error.TIMEOUT);
            }
        }
        return isOnline;
    }

    /**
     * Builds [doMacType][macData length][macData][amount length][amount][password
     * length][password][8-byte MAC]. macData and password are dereferenced directly and must not
     * be null, while amount may be null or empty. For example, macData "AB", amount "100" and
     * password "1234" give dataLength 10 and a 21-byte block whose MAC covers the first 13 bytes.
     * Replies are handled as in pollIccTrade, except that a non-zero subtype is only logged.
     */
    protected boolean startTradeWithMac(int doMacType, String macData, String amount, String password, int timeout,
            CommunicationChannel uc) {
        byte[] doMacBytes = { (byte) doMacType };
        byte[] macBytes = macData.getBytes();
        byte[] amountBytes = new byte[0];
        if (amount != null && !"".equals(amount)) {
            amountBytes = amount.getBytes();
        }
        byte[] passwordBytes = password.getBytes();
        int dataLength = 1 + macBytes.length + amountBytes.length + passwordBytes.length;
        // Beyond dataLength, 3 bytes hold the three length prefixes and 8 hold the MAC.
        byte[] block = new byte[dataLength + 8 + 3];

        int offset = 0;
        System.arraycopy(doMacBytes, 0, block, offset, 1);
        offset++;
        block[offset++] = (byte) macBytes.length;
        System.arraycopy(macBytes, 0, block, offset, macBytes.length);
        offset += macBytes.length;
        block[offset++] = (byte) amountBytes.length;
        System.arraycopy(amountBytes, 0, block, offset, amountBytes.length);
        offset += amountBytes.length;
        block[offset++] = (byte) passwordBytes.length;
        System.arraycopy(passwordBytes, 0, block, offset, passwordBytes.length);
        offset += passwordBytes.length;
        assert offset == dataLength + 3;

        // The MAC covers every byte before the 8 still-zero trailing slots, so it must be computed
        // only after all fields are written.
        byte[] packetMac = MessagePacket.computeMac(block, (block.length - 8));
        System.arraycopy(packetMac, 0, block, offset, 8);
        offset += 8;
        assert offset == dataLength + 8 + 3;
        boolean isOnline = true;
        CommandFrame cf = new CommandFrame(0x10, 0x10, timeout, block);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(timeout);
        if (ResultChecker.isResultValid(uc2)) {
            if (uc2.getSubType() == 0x00) {
                String result = ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length()));
                SdkLog.logDebug("poll card result:" + result);
                byte[] consumerResult = uc2.readBytes(0, 1);
                if (consumerResult[0] == 0x01) {
                    posService.onDoTradeResult(QPOSService.DoTradeResult.ICC, null);
                    isOnline = false;
                } else {
                    QPOSService.DoTradeResult flag = QPOSService.DoTradeResult.MCR;
                    parseSwipeResult(flag, uc2);
                }
            } else {
                SdkLog.logDebug("uc.result() error = " + ByteUtils.bytesToHex(new byte[] { uc2.getSubType() }));
            }
        }
        return isOnline;
    }

    /**
     * Always calls onDoTradeResult, with an empty map for any flag other than MCR. A swipe payload
     * holds eleven length-prefixed fields in fixed order, starting at byte 2, past the card-type
     * byte and the byte after it. Track data, PIN block and KSNs become hex; card details become
     * text in the platform default charset.
     */
    private void parseSwipeResult(QPOSService.DoTradeResult flag, PacketReader uc2) {

        Hashtable<String, String> decodeData = new Hashtable<String, String>();
        if (flag == QPOSService.DoTradeResult.MCR) {
            int dataLen = uc2.length();
            // each field is a length byte followed by its data
            int offset = 2;
            int len = uc2.getByte(offset++);
            String encTrack1 = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String encTrack2 = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String encTrack3 = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String formatID = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String maskPAN = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String expiryDate = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String serviceCode = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String cardholderNameData = new String(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String pinBlock = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String trackksn = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;
            len = uc2.getByte(offset++);
            String pinksn = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            offset += len;

            String trackRandomNumber = "";
            String pinRandomNumber = "";
            // The two random numbers are optional positional trailers, each read only while bytes
            // remain, so the PIN one cannot be present without the track one.
            if (offset < dataLen) {
                len = uc2.getByte(offset++);
                trackRandomNumber = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
                offset += len;
            }
            if (offset < dataLen) {
                len = uc2.getByte(offset++);
                pinRandomNumber = ByteUtils.bytesToHex(uc2.readBytes(offset, len));
            }
            // These six values are never read from the reply and are always sent as empty strings.
            String track1Length = "";
            String track2Length = "";
            String track3Length = "";
            String encTracks = "";
            String partialTrack = "";
            String ksn = "";

            decodeData.put("formatID", formatID);
            decodeData.put("maskedPAN", maskPAN);
            decodeData.put("expiryDate", expiryDate);
            decodeData.put("cardholderName", cardholderNameData);
            decodeData.put("ksn", ksn);
            decodeData.put("serviceCode", serviceCode);
            decodeData.put("track1Length", track1Length);
            decodeData.put("track2Length", track2Length);
            decodeData.put("track3Length", track3Length);
            decodeData.put("encTracks", encTracks);
            decodeData.put("encTrack1", encTrack1);
            decodeData.put("encTrack2", encTrack2);
            decodeData.put("encTrack3", encTrack3);
            decodeData.put("partialTrack", partialTrack);

            decodeData.put("pinBlock", pinBlock);
            decodeData.put("pinKsn", pinksn);
            decodeData.put("trackksn", trackksn);
            decodeData.put("trackRandomNumber", trackRandomNumber);
            decodeData.put("pinRandomNumber", pinRandomNumber);
            SdkLog.logDebug("SWIPE_CARD_OK:" + ByteUtils.bytesToHex(uc2.readBytes(0, uc2.length())));
        }
        posService.onDoTradeResult(flag, decodeData);
    }

    /**
     * The payload is the hex string "06" + length + PIN bytes + "00", decoded to bytes. The length
     * is onlinePin.length(), a character count that equals the byte count only for single-byte
     * characters. A null or empty onlinePin sends length 0 and no PIN bytes.
     */
    protected void getOnlinePin(CommunicationChannel uc, String onlinePin) {
        byte[] pinBytes = new byte[0];
        int onlinePinLen = 0;
        if (onlinePin != null && !"".equals(onlinePin)) {
            onlinePinLen = onlinePin.length();
            pinBytes = onlinePin.getBytes();
        }
        String sendOnlinePinStr = "06" + ByteUtils.bytesToHex(ByteUtils.intToBytes(onlinePinLen)) + ByteUtils.bytesToHex(pinBytes) + "00";
        byte[] onlinePincBytes = ByteUtils.hexToBytes(sendOnlinePinStr);
        CommandFrame cf = new CommandFrame(0x10, 0x70, 60, onlinePincBytes);
        uc.sendCommand(cf);
        PacketReader uc2 = uc.receiveResult(60);
        // A rejected reply ends the call with no callback, unlike a non-zero status, which reports
        // UNKNOWN.
        if (!ResultChecker.isResultValid(uc2)) {
            return;
        }
        Hashtable<String, String> onlinePinMap = new Hashtable<>();
        int offset = 0;
        // Status 0x00 is followed by two length-prefixed fields, the PIN KSN and then the PIN
        // block, both reported as hex.
        if (uc2.getByte(offset) == 0x00) {
            offset += 1;
            int pinKsnLen = uc2.getByte(offset++);
            String pinKsn = ByteUtils.bytesToHex(uc2.readBytes(offset, pinKsnLen));
            offset += pinKsnLen;
            int pinBlockLen = uc2.getByte(offset++);
            String pinBlock = ByteUtils.bytesToHex(uc2.readBytes(offset, pinBlockLen));
            onlinePinMap.put("pinKsn", pinKsn);
            onlinePinMap.put("pinBlock", pinBlock);
            posService.onReturnGetPinResult(onlinePinMap);
        } else {
            posService.onError(QPOSService.Error.UNKNOWN);
        }
    }

}
