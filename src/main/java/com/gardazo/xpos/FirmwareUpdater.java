/*
 * Sends a firmware image to the device in 128-byte blocks over a CommunicationChannel and checks
 * each reply through QPOSService. It then issues a finishing command and reports the device's
 * verdict through notifyUpdateResult.
 */
package com.gardazo.xpos;

public class FirmwareUpdater {

    private QPOSService service;

    protected FirmwareUpdater(QPOSService service) {
        this.service = service;
    }

    protected void updateFirmware(CommunicationChannel channel, byte[] data) {

        int index = 0;
        int countSize = data.length;
        // two bytes of block number followed by 128 data bytes
        byte[] dataArr = new byte[128 + 2];
        // The image must be a multiple of 256 bytes, which also keeps every 128-byte block full.
        if (data.length % 256 != 0) {
            service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        while (countSize > 0) {

            // The two-byte prefix is index / 16, which rises by 8 per block. At index 4096 it is
            // 256, giving {0x01, 0x00}, and a one-byte value gets a leading zero byte.
            if (ByteUtils.intToBytes(index / 16).length > 1) {
                dataArr[0] = ByteUtils.intToBytes(index / 16)[0];
                dataArr[1] = ByteUtils.intToBytes(index / 16)[1];
            } else {
                dataArr[0] = 0x00;
                dataArr[1] = ByteUtils.intToBytes(index / 16)[0];
            }

            for (int i = 0; i < 128; i++) {
                dataArr[i + 2] = data[index];
                index++;
                countSize--;
            }

            channel.sendCommand(new CommandFrame(0x40, 0x00, 0x1e, dataArr));

            PacketReader result = channel.receiveResult(10);
            if (!service.checkResponse(result)) {
                return;
            }

            SdkLog.logDebug("countSize = " + data.length);
            SdkLog.logDebug("index = " + index);
        }

        channel.sendCommand(new CommandFrame(0x40, 0x10, 180));
        PacketReader result = channel.receiveResult(180);
        if (!service.checkResponse(result)) {
            return;
        }

        // Subtypes other than 0, 1, 3 and 4 produce no notification.
        if (result.getSubType() == 0x0) {
            service.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (result.getSubType() == 0x01) {
            service.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (result.getSubType() == 0x03) {
            service.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (result.getSubType() == 0x04) {
            service.notifyUpdateResult(QPOSService.UpdateInformationResult.UPDATE_PACKET_LEN_ERROR);
        }

    }
}
