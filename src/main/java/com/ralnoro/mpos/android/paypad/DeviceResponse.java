/*
 * Parses one hex-converted packet from the device and routes the result to the registered
 * listeners. Packets of type 80 or 82 are requests from the device: after the CRC32 check, command
 * 0006 is answered at once with the current date and time, and the others go to
 * IPaypadListener.processRequest. Packets of type 81 or 83 are replies that carry a response code
 * and go through createSuccessResponse or createFailureResponse. Command codes 2305 and 2308 go to
 * the IKeyListener instead of, or as well as, the paypad listener, so both listeners must be
 * registered before packets arrive.
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.contract.IKeyListener;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.response.DateTimeResponse;
import com.ralnoro.mpos.android.utils.Crc32;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class DeviceResponse {
    private String packetLength;
    private String commandCode;
    private String responseCode;
    private String responseData;
    private String checksum;
    private PayPadResponse payPadResponse;
    private IPaypadListener paypadListener;
    private IKeyListener keyListener;
    private static DeviceResponse instance = null;

    private PaypadRequest paypadRequest;

    public static DeviceResponse getInstance() {
        

        if (instance == null) {
            instance = new DeviceResponse();
        }

        return instance;
    }

    /**
     * Only one listener is kept; each call replaces the last, and BtProtocolPacket calls this
     * before every send.
     */
    public void registerCallbackResponse(IPaypadListener payPadResponseListener) {
        this.paypadListener = payPadResponseListener;
    }

    public void parseResponse(ByteArrayBuffer responseBuffer) {
        // Cleared first so the catch below never reports a failure under the previous packet's
        // command code.
        commandCode = null;
        try {

            String responseData = DataTypeConverter.byteArrayToHexString(responseBuffer.toByteArray());
            // Field offsets are in hex characters: type 0-2, length 2-6, command 6-10, and the
            // last 8 characters are the CRC.
            String packetType = responseData.substring(0, 2);
            switch (packetType) {
                case "82":
                case "80":
                    packetLength = responseData.substring(2, 6);
                    commandCode = responseData.substring(6, 10);
                    this.responseData = responseData.substring(10, responseData.length() - 8);
                    checksum = responseData.substring(responseData.length() - 8);
                    String packet = packetType + packetLength + commandCode + this.responseData;
                    Crc32 crc32 = new Crc32();
                    String calCulatedCRC = crc32.getcrc32Checksum(packet);

                    int code;
                    // On a CRC mismatch the fields are set to code 01 with data "99", but no
                    // listener is called for request packets.
                    if (!checksum.equalsIgnoreCase(calCulatedCRC)) {
                        responseCode = "01";
                        this.responseData = DataTypeConverter.stringToHexString("99");
                        return;
                    }
                    paypadRequest = new PaypadRequest();
                    if (commandCode.equalsIgnoreCase("0006")) {
                        // Command 0006 is answered with local time formatted yyyyMMddHHmmss, sent
                        // as ID 0x000A (AUTOUPDATE_DATETIME), without calling processRequest.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date now = new Date();
                        String strDate = sdf.format(now);
                        DateTimeResponse dateTimeReponse = new DateTimeResponse(DataTypeConverter.stringToHexString(strDate));
                        RequestFactory.sendResponseParams(0x000A, dateTimeReponse);
                    } else {
                        try {
                            paypadRequest = DeviceRequestFactory.getRequestObj(commandCode, this.responseData);
                            code = (Integer) ProtocolMapping.kpcToMap.get(commandCode);
                            // 60 equals AppPrototcol.DEV_POWER_STATUS, so those requests are built
                            // but not passed on.
                            if (code != 60) {
                                this.paypadListener.processRequest(paypadRequest);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();

                            // responseCode is not set for request packets, so this passes whatever
                            // the field held from an earlier parse, or null.
                            createFailureResponse(commandCode, responseCode, this.responseData);

                        }

                    }
                    break;
                case "81":
                case "83":
                    packetLength = responseData.substring(2, 6);
                    commandCode = responseData.substring(6, 10);
                    // Example: 810003000100 plus an 8-character CRC gives command 0001, response
                    // code 00 and empty data.
                    responseCode = responseData.substring(10, 12);
                    this.responseData = responseData.substring(12, responseData.length() - 8);
                    checksum = responseData.substring(responseData.length() - 8);
                    packet = packetType + packetLength + commandCode + responseCode + this.responseData;
                    crc32 = new Crc32();
                    calCulatedCRC = crc32.getcrc32Checksum(packet);
                    // A CRC mismatch replaces the device's code with 01 and the data with "99", so
                    // the packet is reported through createFailureResponse.
                    if (!checksum.equalsIgnoreCase(calCulatedCRC)) {
                        responseCode = "01";
                        this.responseData = DataTypeConverter.stringToHexString("99");
                    }
                    if (responseCode.equals("01")) {
                        createFailureResponse(commandCode, responseCode, this.responseData);
                    } else {
                        createSuccessResponse(commandCode, responseCode, this.responseData);

                    }
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any parse error, such as a packet shorter than its fixed fields, is reported as code
            // 01 with data "97" once this packet's command code has been read.
            responseCode = "01";

            responseData = DataTypeConverter.stringToHexString("97");
            if (commandCode != null) {
                createFailureResponse(commandCode, responseCode, responseData);
            }

        }

    }

    /**
     * Reports the packet's command as failed with code 01 and data "99", without CRC or type
     * checks; a buffer under 10 hex characters throws to the caller.
     */
    public void parseTimeElapsedData(ByteArrayBuffer responseBuffer) {
        String responseData = DataTypeConverter.byteArrayToHexString(responseBuffer.toByteArray());
        commandCode = responseData.substring(6, 10);
        responseCode = "01";
        this.responseData = DataTypeConverter.stringToHexString("99");

        createFailureResponse(commandCode, responseCode, this.responseData);

    }

    public void createFailureResponse(String commandCode, String responseCodeVal, String responseDataVal) {
        payPadResponse = new PayPadResponse();
        try {
            payPadResponse = FailureResponseFactory.getResponseObj(commandCode, responseCodeVal, responseDataVal);
            paypadListener.processResponse(payPadResponse);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Key commands also reach keyListener, which gets the blank PayPadResponse if the factory
        // threw.
        if (commandCode.equalsIgnoreCase("2305") || commandCode.equalsIgnoreCase("2308")) {
            keyListener.KeyListnere(payPadResponse);
        }

    }

    public void createSuccessResponse(String commandCode, String responseCodeVal, String responseDataVal) {
        // Successful key commands go only to keyListener; paypadListener is not called for them.
        if (commandCode.equalsIgnoreCase("2305") || commandCode.equalsIgnoreCase("2308")) {
            payPadResponse = new PayPadResponse();
            try {
                payPadResponse = ResponseFactory.getResponseObj(commandCode, responseCodeVal, responseDataVal);
                keyListener.KeyListnere(payPadResponse);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            payPadResponse = new PayPadResponse();
            try {
                payPadResponse = ResponseFactory.getResponseObj(commandCode, responseCodeVal, responseDataVal);
                paypadListener.processResponse(payPadResponse);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Falls back on the fields set by parseResponse, which hold the same values when
                // this is called from there.
                createFailureResponse(this.commandCode, responseCode, this.responseData);
            }

        }

    }

    public void registerKeyListener(IKeyListener keyListener) {
        this.keyListener = keyListener;
    }  
}
