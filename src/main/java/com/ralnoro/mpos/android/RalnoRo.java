package com.ralnoro.mpos.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.ralnoro.android.usbserial.driver.UsbSerialDriver;
import com.ralnoro.android.usbserial.driver.UsbSerialPort;
import com.ralnoro.android.usbserial.driver.UsbSerialProber;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.paypad.BtProtocolPacket;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.paypad.RequestFactory;
import com.ralnoro.mpos.android.utils.ProtocolMapping;
import com.ralnoro.mpos.android.utils.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class lists the primary interface functionalities that are exposed to
 * the application
 */
public class RalnoRo {

    private static RalnoRo instance = null;
    public static UsbSerialPort mPort = null;
    public Context mContext;
    private List usbPorts;
    private UsbManager usbManager;
    protected String deviceName;
    private BtProtocolPacket btProtocolPacket = BtProtocolPacket.getInstance();
    private BroadcastReceiver usbPermissionReceiver = new UsbPermissionReceiver(this);

    /**
     * @param context
     * @return RALNORO object instance
     */
    public static RalnoRo getInstance(Context context) {
        if (instance == null) {
            instance = new RalnoRo(context);
        }
        return instance;
    }

    private RalnoRo(Context context) {
        mContext = context;
    }

    /**
     * This method initializes listener
     * @param listener ITS  event listner in caller application
     */
    public void initialize(IPaypadListener listener) {
        btProtocolPacket.setConfigListner(listener);
    }

    /***
     * This method find all the availble USB ports and establish connection
     * @param context Context of the caller application
     */
    public void initializeUSB(Context context) {

        btProtocolPacket.usbConnected = true;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Find all available drivers from attached devices.
        List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        try {
            boolean isGranted = usbManager.hasPermission(drivers.get(0).getDevice());
            if (!isGranted) {

                IntentFilter mIntentFilter = new IntentFilter("com.kanha.jio.usbTest.USB_PERMISSION");
                mContext.registerReceiver(usbPermissionReceiver, mIntentFilter);

                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.kanha.jio.usbTest.USB_PERMISSION"), 0);

                usbManager.requestPermission(drivers.get(0).getDevice(), mPermissionIntent);
            } else {

                usbPorts = new ArrayList();
                for (final UsbSerialDriver driver : drivers) {
                    final List<UsbSerialPort> ports = driver.getPorts();
                    // Add all ports from this driver to the list of available
                    // ports.
                    usbPorts.addAll(ports);

                    if (!usbPorts.isEmpty()) {
                        mPort = (UsbSerialPort) usbPorts.get(0);
                        if (mPort != null) {
                            Utilities.dPort = mPort;
                            UsbManager usbman = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                            UsbDeviceConnection connection = usbman.openDevice(mPort.getDriver().getDevice());

                            if (connection == null) {
                                Utilities.UsborBtConnected = false;
                                Utilities.usb_bt = true;
                                return;
                            }

                            try {
                                mPort.open(connection);
                                mPort.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);

                                Utilities.UsborBtConnected = true;
                                Utilities.usb_bt = false;

                            } catch (IOException e) {
                                try {
                                    mPort.close();
                                } catch (IOException e2) {
                                    // Ignore.
                                }
                                mPort = null;
                                Utilities.UsborBtConnected = false;
                                Utilities.usb_bt = true;
                                return;
                            }

                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Utilities.UsborBtConnected = false;
            Utilities.usb_bt = true;
        }
    }

    /**
     * To stop the Broadcast reciever associated with the connection
     */
    public void stopReceiver() {
        try {
            mContext.unregisterReceiver(usbPermissionReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered.
        }
    }

    /**
     * Returns the USB device name if permission was granted, else an empty string
     */
    public String getUsbDevices() {

        if (Utilities.mPermission) {
            return deviceName;
        } else {
            return "";
        }

    }

    /**
     * This method is to send out request to the pogo device
     * @param objRequests RequestType to be send to the pogo with request
     * parameters;
     */
    public void procesRequest(RequestType objRequests, IRequest request) {

        Integer commandCode = (Integer) ProtocolMapping.RequestToMap.get(objRequests);

        // Commands 61 and 64 are sent as key requests with a key listener registered
        switch (commandCode) {
        case 61:

            DeviceResponse.getInstance().registerKeyListener(RequestFactory.getInstance());
            RequestFactory.getInstance().sendKeyRequest(commandCode, request);
            break;
        case 64:

            DeviceResponse.getInstance().registerKeyListener(RequestFactory.getInstance());
            RequestFactory.getInstance().sendKeyRequest(commandCode, request);
            break;

        default:
            RequestFactory.sendRequestParams(commandCode, request);

            break;
        }
    }

    /**
     * This method is send the response back to the pogo device
     * @param objRequests Request type
     * @param objResponse IResponse part of the request send
     */
    public void procesResponse(RequestType objRequests, IResponse objResponse) {

        RequestFactory.sendResponseParams((Integer) ProtocolMapping.RequestToMap.get(objRequests), objResponse);
    }

    /**
     * This method is to know the current state of device connection
     * @return Return true if connected, else false
     */
    public boolean isPayPadConnected() {

        return !Utilities.usb_bt ? true : BluetoothService.btState;

    }

}
