/*
 * Builds one outgoing packet by filling a MessagePacket from a head value, three header values and
 * a data array, then exposes its bytes. The constructors without a head argument use 0x21.
 */
package com.gardazo.xpos;

/**
 * Represents a complete command sent to QPOS device,
 * built from a head byte, the command, its parameters and data.
 */
public class CommandFrame {

    private MessagePacket frame = null;

    public CommandFrame(int command, int p1, int p2) {
        buildFrame(0x21, command, p1, p2, new byte[0]);
    }

    public CommandFrame(int command, int p1, int p2, byte[] data) {
        buildFrame(0x21, command, p1, p2, data);
    }

    public CommandFrame(int head, int command, int p1, int p2, byte[] data) {
        buildFrame(head, command, p1, p2, data);
    }

    /**
     * Uses its four ints as head, command, p1 and p2 in that order, with no data.
     */
    public CommandFrame(int command, int p1, int p2, int p3) {
        buildFrame(command, p1, p2, p3, new byte[0]);
    }

    /**
     * Each int is cast to a byte, keeping only its low 8 bits, so 0x121 becomes 0x21. The head
     * fills the command slot and command, p1 and p2 fill P1 to P3. A null data array throws at
     * data.length.
     */
    private void buildFrame(int head, int command, int p1, int p2, byte[] data) {
        frame = new MessagePacket(data.length);
        frame.setCommand((byte) head);
        frame.setP1((byte) command);
        frame.setP2((byte) p1);
        frame.setP3((byte) p2);
        frame.setData(data);
        frame.updateChecksum();
    }

    public byte getByte(int index) {
        return frame.getByte(index);
    }

    public byte[] getBytes() {
        return frame.getBytes();
    }
}
