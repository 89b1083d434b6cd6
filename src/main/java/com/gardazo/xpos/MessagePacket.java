package com.gardazo.xpos;

/**
 * Represents a QPOS POS message.
 * 
 * Layout: the magic byte 0x4D, a two-byte length of the rest of the packet without the trailing checksum, the command, the
 * parameters P1, P2 and P3, a two-byte data length, the data, and a checksum that is the XOR of all preceding bytes.
 */
public class MessagePacket {
    private byte[] data = new byte[0];
    private int length = 0;
    private static byte[] tckKey = new byte[8];

    protected MessagePacket() {
        // nothing to do here
    }

    /**
     * Class constructor allocating an empty packet for the given data length.
     * 
     * @param dataLength
     *            the length of the embedded data in the message.
     */
    protected MessagePacket(int dataLength) {
        this.length = dataLength;
        // magic byte, 2 length bytes, command, P1, P2, P3, 2 data length bytes, data and checksum
        int byteLength = dataLength + 10;

        data = new byte[byteLength];

        // initialize length and magic byte
        data[1] = (byte) 0;
        byte[] convertedDataLength = ByteUtils.intToBytes(byteLength - 4);
        if (convertedDataLength.length == 1) {
            data[2] = convertedDataLength[0];
        } else {
            data[1] = convertedDataLength[0];
            data[2] = convertedDataLength[1];
        }

        data[0] = (byte) 0x4D /* 'M' */;
    }

    /**
     * Class constructor for a received byte array.
     * Will not check that the number of bytes matches.
     * 
     * @param messageBytes
     *            raw MessageData array to populate MessagePacket
     */
    protected MessagePacket(byte[] messageBytes) {
        this.data = messageBytes;
        this.length = messageBytes.length - 5 + 5;
    }

    /**
     * Sets a data byte.
     * 
     * @param offset
     *            the location of the byte in the data to be set
     * @param value
     *            the byte value
     */
    protected void setByte(int offset, byte value) {
        data[offset + 4] = value;
    }

    /**
     * Returns the data byte at the offset location.
     * 
     * @param offset
     *            the location of the data byte
     * @return the data byte
     */
    protected byte getByte(int offset) {
        if ((offset + 4) < data.length) {
            return data[offset + 4];
        } else
            return 0;
    }

    /**
     * Return the payload of the message.
     * 
     * @return the bytes of the message
     */
    protected byte[] getBytes() {
        return data;
    }

    /**
     * Set the command of the message.
     * 
     * @param command
     *            the command of the message
     */
    protected void setCommand(byte command) {
        data[3] = command;
    }

    /**
     * Get the command of the message.
     * 
     * @return the command
     */
    protected byte getCommand() {
        return data[3];
    }

    /**
     * Set the header byte P1.
     * 
     * @param p1
     *            the P1 byte
     */
    protected void setP1(byte p1) {
        setByte(0, p1);
    }

    /**
     * Set the header byte P2.
     * 
     * @param p2
     *            the P2 byte
     */
    protected void setP2(byte p2) {
        setByte(1, p2);
    }

    /**
     * Get the header byte P1.
     * 
     * @return header byte P1
     */
    protected byte getP1() {
        return getByte(0);
    }

    /**
     * Get the header byte P2.
     * 
     * @return header byte P2
     */
    protected byte getP2() {
        return getByte(1);
    }

    /**
     * Get the header byte P3.
     * 
     * @return header byte P3
     */
    protected byte getP3() {
        return getByte(2);
    }

    /**
     * Sets a body of data in an outgoing message.
     */
    protected void setData(byte[] newData) {
        int dataLength = newData.length;
        setByte(3, (byte) 0);
        byte[] convertedDataLength = ByteUtils.intToBytes(dataLength);
        if (convertedDataLength.length == 1) {
            setByte(4, convertedDataLength[0]);
        } else {
            setByte(3, convertedDataLength[0]);
            setByte(4, convertedDataLength[1]);
        }
        System.arraycopy(newData, 0, this.data, 9, newData.length);
    }

    /**
     * Returns the byte at the offset location into the embedded Data Array in the Message.
     * 
     * @param offset
     *            relative to zero of embedded data array to retrieve.
     * @return byte from the data stream.
     */
    protected byte getDataByte(int offset) {
        if ((offset + 4 + 5) < data.length) {
            return data[offset + 4 + 5];
        } else
            return 0;
    }

    /**
     * Set the header byte P3.
     * 
     * @param p3
     *            the P3 byte
     */
    protected void setP3(byte p3) {
        setByte(2, p3);
    }

    private byte computeChecksum() {
        // xor all other parts
        byte sum = data[0];
        for (int i = 1; i < (data.length - 1); i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * Set the checksum.
     * 
     * @param cksm
     *            the new checksum byte
     */
    protected void setChecksum(byte cksm) {
        data[data.length - 1] = cksm;
    }

    /**
     * Recompute and update the checksum.
     */
    protected void updateChecksum() {
        setChecksum(computeChecksum());
    }

    /**
     * Get the checksum.
     * 
     * @return the checksum byte
     */
    protected byte getChecksum() {
        return data[data.length - 1];
    }

    /**
     * Check the validity of the message checksum.
     * 
     * @return the validity of the checksum
     */
    protected boolean isChecksumValid() {
        byte sum = computeChecksum();
        if (sum == getChecksum())
            return true;
        return false;
    }

    /**
     * Check the validity of the message.
     * 
     * @return the validity of the message
     */
    protected boolean isValid() {
        // check the magic byte
        if (data[0] != (byte) 0x4D) {
            SdkLog.logError("packet is not valid cause not 0x4D");
            return false;
        }
        // check the checksum
        return isChecksumValid();
    }

    /**
     * Is this MessagePacket empty, ie has length==0
     * 
     * @return true if message lenght is 0
     */
    protected boolean isEmpty() {
        if (length == 0)
            return true;
        return false;
    }

    /**
     * Get the message length.
     * 
     * @return the message lenght
     */
    protected int getLength() {
        return length;
    }

    /**
     * Set TCK key, which can be either a single or a double length key.
     * 
     * @param key
     *            tck key to use
     */
    protected static void setTckKey(byte[] key) {
        SdkLog.logInfo("TCK");
        if (key.length == 8)
            tckKey = key;
        else if (key.length == 16) {
            byte[] urkey = new byte[8];
            for (int i = 0; i < 8; i++) {
                urkey[i] = (byte) (key[i] ^ key[i + 8]);
            }
            tckKey = urkey;
        } else {
            SdkLog.logInfo("TCK length error ");
        }
    }

    protected static byte[] computeMac(byte[] dataToMAC, int dataSize) {
        int totalLength = dataSize + 1;
        int length = totalLength + 8 - totalLength % 8;
        byte[] dataBlock = new byte[length];
        System.arraycopy(dataToMAC, 0, dataBlock, 0, dataSize);
        for (int i = dataSize; i < length; i++) {
            dataBlock[i] = 0;
        }
        byte[] mac = new byte[8];
        for (int i = 0; i < length; i++) {
            mac[i % 8] ^= dataBlock[i];
        }
        byte[] encryptedMac = DesCipher.encrypt(tckKey, mac);

        return encryptedMac;
    }

    protected static void main(String[] args) {

        byte[] versionByte = ByteUtils.hexToBytes("3130303031323238");

        MessagePacket packet = new MessagePacket(versionByte.length);
        packet.setCommand((byte) 0x10);
        packet.setP1((byte) 0x88);
        packet.setP2((byte) 0x06);
        packet.setP3((byte) 0x0a);

        packet.setData(versionByte);
        packet.updateChecksum();
        boolean checksumValid = packet.isChecksumValid();
        assert checksumValid;
        System.out.println(ByteUtils.bytesToHex(packet.getBytes()));

        System.out.println(ByteUtils.bytesToHex(new byte[] { packet.getByte(0) }));
    }

}
