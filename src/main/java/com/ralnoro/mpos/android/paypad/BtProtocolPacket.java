/*
 * Frames hex command strings into device packets and sends them over Bluetooth or USB serial,
 * chosen by Utilities.usb_bt. sendRequestParams and sendResponseParams build a type, a two-byte
 * length, the command, the parameters and a CRC32 checksum. createBtProtocolPacket then registers
 * the stored listener with the DeviceResponse singleton and writes the bytes. setConfigListner
 * must run first to supply that listener.
 */
package com.ralnoro.mpos.android.paypad;

import android.os.AsyncTask;

import com.ralnoro.android.usbserial.util.SerialInputOutputManager;
import com.ralnoro.mpos.android.BluetoothService;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.utils.Crc32;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.Utilities;

public class BtProtocolPacket {
    private String packet;
    private String defaultCommand = "80";
    private static BtProtocolPacket instance = null;
    private SerialInputOutputManager serialManager;
    public boolean usbConnected = false;
    private static IPaypadListener paypadListener;

    /**
     * Lazily created single shared instance; packet and serialManager are reused across sends.
     */
    public static BtProtocolPacket getInstance() {        
        if (instance == null) {
            instance = new BtProtocolPacket();
        }
        return instance;
    }

    public void setConfigListner(IPaypadListener paypadListener) {
        BluetoothService.iPaypadListener = paypadListener;
        DeviceResponse deviceResponse = DeviceResponse.getInstance();
        deviceResponse.registerCallbackResponse(paypadListener);
        this.paypadListener = paypadListener;
    }

    public void createBtProtocolPacket(String btPacket) {
        try {
            DeviceResponse paypadReponse = DeviceResponse.getInstance();
            paypadReponse.registerCallbackResponse(paypadListener);
            if (Utilities.usb_bt) {
               BluetoothService.writeBluetoothSocket(DataTypeConverter.hexStringToByteArray(btPacket));
            } else {
                if (serialManager != null) {
                    // Stops the previous manager before a new one is created for Utilities.dPort,
                    // and the new one is started through AsyncTask.execute before the write is
                    // queued.
                    serialManager.stop();
                }
                serialManager = new SerialInputOutputManager(Utilities.dPort);
                AsyncTask.execute(serialManager);
                serialManager.writeAsync(DataTypeConverter.hexStringToByteArray(btPacket));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendResponseParams(String commandCode, String parameters) {
        int packetLength;

        if (parameters.length() == 0) {
            // Lengths count bytes, at two hex characters each; command 0006 adds 1 for the default
            // "80" byte appended after it. Example: command 0006 with parameters 0102 gives 2 + 2
            // + 1 = 5.
            packetLength = commandCode.length() / 2 + (commandCode.equalsIgnoreCase("0006") ? 1 : 0);
        } else {
            if (commandCode.equalsIgnoreCase("0006")) {
                packetLength = parameters.length() / 2 + commandCode.length() / 2 + 1;
            } else {
                packetLength = parameters.length() / 2 + commandCode.length() / 2;
            }
        }
        byte[] bytes = new byte[2];

        // High byte then low byte; the byte casts keep only the low 16 bits, so a length of 65536
        // is sent as 0.
        bytes[0] = (byte) (packetLength >> 8);
        bytes[1] = (byte) (packetLength);

        // Response packets start with 83 when Utilities.usb_bt is true (Bluetooth) and with 81
        // otherwise; requests use 82 and 80.
        if (Utilities.usb_bt) {
            packet = "83";
        } else {
            packet = "81";
        }

        packet += DataTypeConverter.byteArrayToHexString(bytes);
        packet += commandCode;
        if (commandCode.equalsIgnoreCase("0006")) {
            packet += defaultCommand;
        }

        packet += parameters;

        Crc32 crc32 = new Crc32();

        String calCulatedCRC = crc32.getcrc32Checksum(packet);
        packet += calCulatedCRC;

        createBtProtocolPacket(packet);
    }

    public void sendRequestParams(String commandCode, String parameters) {

        int packetLength;

        if (parameters.length() == 0) {
            // Example: command 0001 with no parameters gives length 2, sent as bytes 0x00 0x02.
            packetLength = commandCode.length() / 2;
        }
        else {
            packetLength = parameters.length() / 2 + commandCode.length() / 2;

        }
        byte[] bytes = new byte[2];

        bytes[0] = (byte) (packetLength >> 8);
        bytes[1] = (byte) (packetLength);

        if (Utilities.usb_bt) {
            packet = "82";
        } else {
            packet = "80";
        }

        packet += DataTypeConverter.byteArrayToHexString(bytes);
        packet += commandCode;
        packet += parameters;

        Crc32 crc32 = new Crc32();

        String calCulatedCRC = crc32.getcrc32Checksum(packet);

        packet += calCulatedCRC;

        createBtProtocolPacket(packet);

    }

}
