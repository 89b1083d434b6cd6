/*
 * Runnable for a background thread that stores the result of CommunicationChannel.access$000 in
 * the channel's response field, then calls access$200 with true. An exception is printed and
 * logged, and if it comes from the first call, neither the assignment nor the second call happens.
 */
package com.gardazo.xpos;

/**
 * Task that receives packet data in a background thread
 */
final class ReceivePacketTask implements Runnable {

    private CommunicationChannel transport;

    private ReceivePacketTask(CommunicationChannel transport) {
        this.transport = transport;
    }

    ReceivePacketTask(CommunicationChannel transport, byte ignored) {
        this(transport);
    }

    @Override
    public final void run() {
        try {
            transport.response = CommunicationChannel.access$000(transport);
            CommunicationChannel.access$200(transport, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            SdkLog.logDebug("Vpos: receivePacket Exception");
        }
    }
}
