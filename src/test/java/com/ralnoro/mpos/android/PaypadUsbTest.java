package com.ralnoro.mpos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.PayPadResponse;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.KeyInjectorResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import impl.NewProcess;
import stubs.KtPaypadStandIn;

/**
 * RalnoRo with the paypad stand-in on USB, as a host app calls it: initializeUSB, then requests over
 * the CDC-ACM serial port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KtPaypadStandIn.UsbHost.class)
public class PaypadUsbTest {

    private final List<PayPadResponse> responses = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private KtPaypadStandIn paypad;
    private RalnoRo ralnoRo;

    @Before
    public void start() throws Exception {
        NewProcess.start();
        paypad = new KtPaypadStandIn();
        ralnoRo = RalnoRo.getInstance(context);
        ralnoRo.initialize(new IPaypadListener() {
            @Override
            public void processResponse(PayPadResponse payPadResponse) {
                responses.add(payPadResponse);
            }

            @Override
            public void processRequest(IRequest request) {
            }
        });
    }

    @After
    public void powerOff() throws Exception {
        paypad.stop();
    }

    @Test
    public void permittedPaypadGivesItsSerialAndReadsACardOverUsb() throws Exception {
        // Plugged in with permission already granted, so initializeUSB connects at once.
        paypad.plugUsb(true);
        ralnoRo.initializeUSB(context);
        assertTrue(ralnoRo.isPayPadConnected());

        ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
        assertEquals("KT0101000012345", ((DeviceInfoResponse) await(RequestType.GET_DEVICEINFO).getResponseObj()).getSerialNum());

        GenericDataRequest read = new GenericDataRequest();
        read.setTimeOut("60");
        read.setAmount("10.0");
        ralnoRo.procesRequest(RequestType.READ_ALL, read);
        GenericDataResponse card = (GenericDataResponse) await(RequestType.READ_ALL).getResponseObj();
        assertEquals("msr", card.getType());
        assertEquals("476173*********0119", card.getMsrPan());
        assertEquals("KT0101000012345", card.getSerialNumber());
    }

    /** Connects over USB and sends the paypad a response, which gets no reply. */
    private void connectAndSendAResponse() {
        // The host sends a key-injection response to the paypad, which sends nothing back.
        paypad.plugUsb(true);
        ralnoRo.initializeUSB(context);
        KeyInjectorResponse key = new KeyInjectorResponse();
        key.setBlockNum("1");
        key.setRemoteKey("00112233445566778899AABBCCDDEEFF");
        ralnoRo.procesResponse(RequestType.KEY_INJECTION, key);
    }

    @Test
    public void requestAfterAnsweringThePaypadIsStillAnswered() throws Exception {
        connectAndSendAResponse();

        // The host must not be left waiting on the unanswered response; a later request still gets
        // its reply.
        ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
        assertEquals("KT0101000012345", ((DeviceInfoResponse) await(RequestType.GET_DEVICEINFO).getResponseObj()).getSerialNum());
    }

    @Test
    @Config(shadows = KtPaypadStandIn.UsbRead.class)
    public void requestAfterAPartReplyIsStillAnswered() throws Exception {
        connectAndSendAResponse();
        // Waits up to about ten seconds for the paypad to log the host's packet before feeding a
        // partial reply.
        for (int i = 0; i < 1000 && paypad.packets().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // then the header of a 16-byte reply and two bytes of it arrive, and nothing more; the host reads them
        paypad.sendUsb(new byte[] {(byte) 0x81, 0x00, 0x10, 0x00, 0x01});
        // Real time for the host's reading side to take in the partial bytes.
        Thread.sleep(500);

        ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
        // The stalled partial reply must not block the next request's reply.
        assertEquals("KT0101000012345", ((DeviceInfoResponse) await(RequestType.GET_DEVICEINFO).getResponseObj()).getSerialNum());
    }

    @Test
    public void stoppingTheReceiverOfAPermittedPaypadKeepsTheConnection() throws Exception {
        paypad.plugUsb(true);
        ralnoRo.initializeUSB(context);

        // For a paypad that was permitted from the start, stopping the receiver leaves the
        // connection up.
        ralnoRo.stopReceiver();

        assertTrue(ralnoRo.isPayPadConnected());
    }

    @Test
    public void permissionGrantedConnectsAndNamesTheDevice() throws Exception {
        // Plugged in without permission, so initializeUSB cannot connect yet.
        paypad.plugUsb(false);
        ralnoRo.initializeUSB(context);
        assertFalse(ralnoRo.isPayPadConnected());

        paypad.answerUsbPermission(true);
        // Idling delivers the permission answer on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ralnoRo.isPayPadConnected());
        // Once connected, the device list names the paypad.
        assertEquals("RalnoRo2800", ralnoRo.getUsbDevices());
    }

    @Test
    public void permissionRefusedToastsAndLeavesNoConnection() throws Exception {
        paypad.plugUsb(false);
        ralnoRo.initializeUSB(context);

        paypad.answerUsbPermission(false);
        shadowOf(Looper.getMainLooper()).idle();

        // A refusal shows a toast, and the device list stays empty.
        assertEquals("Usb Permission Denied for device", ShadowToast.getTextOfLatestToast());
        assertFalse(ralnoRo.isPayPadConnected());
        assertEquals("", ralnoRo.getUsbDevices());
    }

    private PayPadResponse await(RequestType type) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, using PaypadTest's first-match lookup.
        for (int i = 0; i < 1000 && PaypadTest.find(responses, type) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(PaypadTest.find(responses, type) != null);
        return PaypadTest.find(responses, type);
    }
}
