/*
 * Wraps a MessagePacket, exposing its command and P1 to P3 header bytes and a data region whose
 * length comes from packet bytes 3 and 4. The main method decodes a sample frame and prints its
 * parts.
 */
package com.gardazo.xpos;

/**
 * TLV字节流处理类
 * 按照长度（两个字节）以字节流方式读取结果数据
 * */
public class PacketReader {

    private MessagePacket data;

    public PacketReader(MessagePacket data) {
        this.data = data;
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    public byte getStatusByte() {
        return data.getP1();
    }

    public byte getCodeByte() {
        return data.getP2();
    }

    public byte getSubType() {
        return data.getP3();
    }

    public byte getMsgType() {
        return data.getCommand();
    }

    /**
     * 这里将第3和第4个字节定义为长度字节
     * */
    public int length() {
        // Reads raw packet bytes 3 and 4 through getByte, while getByte and readBytes of this
        // class index the data region through getDataByte.
        return ByteUtils.bytesToInt(new byte[]{data.getByte(3), data.getByte(4)});
    }

    public byte getByte(int index) {
        return data.getDataByte(index);
    }

    /**
     * Copies byte by byte from the data region; bounds checking is left to MessagePacket.
     */
    public byte[] readBytes(int startIndex, int length) {
        byte[] dst = new byte[length];
        for (int i = 0; i < length; i++) {
            dst[i] = data.getDataByte(startIndex + i);
        }
        return dst;
    }

    public byte[] getRawBytes() {
        return data.getBytes();
    }

    public boolean isComplete() {
        return data.isChecksumValid();
    }

    /**
     * Prints the data region, the command, P1, P2, P3 and the checksum validity of the sample
     * frame.
     */
    public static void main(String args[]){
        String str="4D000E2188060A00083130303031323238E6";
        byte[] byts=ByteUtils.hexToBytes(str);
        PacketReader reader=new PacketReader(new MessagePacket(byts));
        byte[] content=reader.readBytes(0, reader.length());
        System.out.println(ByteUtils.bytesToHex(content));
        System.out.println(ByteUtils.bytesToHex(new byte[]{reader.getMsgType()}));
        System.out.println(ByteUtils.bytesToHex(new byte[]{reader.getStatusByte()}));
        System.out.println(ByteUtils.bytesToHex(new byte[]{reader.getCodeByte()}));
        System.out.println(ByteUtils.bytesToHex(new byte[]{reader.getSubType()}));

        System.out.println(reader.isComplete());

    }

}
