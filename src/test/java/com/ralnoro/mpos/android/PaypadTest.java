package com.ralnoro.mpos.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ralnoro.mpos.android.contract.IBleConnection;
import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.DeviceResponse;
import com.ralnoro.mpos.android.paypad.PayPadResponse;
import com.ralnoro.mpos.android.request.AIDParameters;
import com.ralnoro.mpos.android.request.DevPowerManagement;
import com.ralnoro.mpos.android.request.GenericDataRequest;
import com.ralnoro.mpos.android.request.LoadAIDList;
import com.ralnoro.mpos.android.request.PinRequest;
import com.ralnoro.mpos.android.response.DeviceInfoResponse;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.response.GenericDataResponse;
import com.ralnoro.mpos.android.response.PinResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.KtPaypadStandIn;

/**
 * RalnoRo and BluetoothService against the paypad stand-in, started the way JP starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PaypadTest {

    /**
     * Every response in arrival order. find returns the first of a type, so tests clear this list
     * before repeating a request type.
     */
    private final List<PayPadResponse> responses = new ArrayList<>();
    /**
     * One "<isConnected> <msg>" string per connection callback.
     */
    private final List<String> connection = new ArrayList<>();
    private KtPaypadStandIn paypad;
    private RalnoRo ralnoRo;

    @Before
    public void connect() throws Exception {
        paypad = new KtPaypadStandIn();
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the service starts, so the first connection event is not missed.
        BluetoothService.getInstance().registerCallbackResponse(new IBleConnection() {
            @Override
            public void processBleconnection(Boolean isConnected, String msg) {
                connection.add(isConnected + " " + msg);
            }
        });
        context.startService(new Intent(context, BluetoothService.class).putExtra("MAC", KtPaypadStandIn.MAC));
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
        paypad.startRequestedService();
        // Advances the main looper clock a second so delayed startup work runs, then waits for the
        // host's 0004 command.
        idleFor(1000);
        idleUntil(() -> commands().contains("0004"));
    }

    @After
    public void powerOff() throws Exception {
        paypad.stop();
    }

    @Test
    public void connectsThenReadsDeviceInfo() throws Exception {
        // Exactly one connection event, reporting success.
        assertEquals(Arrays.asList("true Connected"), connection);
        // getInstance with null only works here because setup already created the instance with a
        // context.
        assertTrue(RalnoRo.getInstance(null).isPayPadConnected());

        ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);

        PayPadResponse reply = await(RequestType.GET_DEVICEINFO);
        assertEquals("SuccessResponse", reply.getCategory());
        assertEquals("KT0101000012345", ((DeviceInfoResponse) reply.getResponseObj()).getSerialNum());
        // The exact host request for device info, type 82 with command 0001, must have reached the
        // paypad.
        assertTrue(paypad.packets().contains("82000200017987F017"));
    }

    @Test
    public void readsMagneticAndChipCards() throws Exception {
        readCard();
        GenericDataResponse msr = (GenericDataResponse) await(RequestType.READ_ALL).getResponseObj();
        assertEquals("msr", msr.getType());
        // The PAN comes back masked except for its first six and last four digits.
        assertEquals("476173*********0119", msr.getMsrPan());
        assertEquals("FFFF9876543210E00001", msr.getMsrKsn());
        // Track data is delivered as the hex form of the track's ASCII text.
        assertEquals(DataTypeConverter.stringToHexString("4761739001010119=25122010000000000000"), msr.getMsrTrackData());
        assertEquals("KT0101000012345", msr.getSerialNumber());

        // Cleared so that await finds the chip-card reply instead of the earlier stripe reply.
        responses.clear();
        paypad.setCard("icc");
        readCard();
        GenericDataResponse icc = (GenericDataResponse) await(RequestType.READ_ALL).getResponseObj();
        assertEquals("icc", icc.getType());
        assertEquals("000000001000", icc.getKeyTagValue().get("9F02"));
        assertEquals("FFFF9876543210E00002", icc.getKeyTagValue().get("00C0"));
        // The 9F26 value is hex text, so its length halved gives 8 bytes.
        assertEquals(8, icc.getKeyTagValue().get("9F26").toString().length() / 2);
    }

    @Test
    public void capturesPinOrReportsTheRefusal() throws Exception {
        readCard();
        await(RequestType.READ_ALL);

        pinRequest("0119");
        PinResponse pin = (PinResponse) await(RequestType.PIN_CAPTURE).getResponseObj();
        assertEquals("041223C6FFEFEFEE", pin.getPinBlock());
        assertEquals("FFFF9876543210E00002", pin.getPinKsn());

        responses.clear();
        pinRequest("9999");
        PayPadResponse refused = await(RequestType.PIN_CAPTURE);
        assertEquals("FailureResponse", refused.getCategory());
        assertEquals(5, ((FailureResponse) refused.getResponseObj()).getFailureCode());
    }

    @Test
    public void loadsAidsOneReplyAtATime() throws Exception {
        LoadAIDList aids = new LoadAIDList();
        aids.setList(new ArrayList<>(Arrays.asList(new AIDParameters("A000000004", "1010", "0002", "3031", "00", "01"),
                new AIDParameters("A000000003", "1010", "008C", "3031", "00", "01"))));

        ralnoRo.procesRequest(RequestType.LOAD_AIDLIST, aids);

        // the reply to FINISHED_AIDLIST (230A) is the only one the listener sees
        assertEquals("SuccessResponse", await(RequestType.LOAD_AIDLIST).getCategory());
        // The last host command sent is 230A, after the per-AID loads.
        assertEquals("230A", commands().get(commands().size() - 1));
        assertEquals(Arrays.asList("A0000000037C10107C008C7C30317C007C01", "A0DE29B15677C793A9AEC00E56E4156D066C"),
                paypad.aids());
    }

    @Test
    public void answersTheClockAndHonoursPowerStatus() throws Exception {
        // The paypad asks the host for the clock, and the host answers with a 14-digit timestamp.
        paypad.request("0006", "");
        idleUntil(() -> paypad.clock() != null);
        assertTrue(paypad.clock().matches("\\d{14}"));

        // The paypad reports power status "1", and the host stores it in
        // DevPowerManagement.devStatus.
        paypad.request("0004", "1");
        idleUntil(() -> "1".equals(DevPowerManagement.devStatus));
        ralnoRo.procesRequest(RequestType.GET_DEVICEINFO, null);
        idleFor(500);
        await(RequestType.GET_DEVICEINFO);
        List<String> sent = commands();
        // With that status set, the device-info request is preceded by a 0004 command, so the last
        // two commands are 0004 then 0001.
        assertEquals(Arrays.asList("0004", "0001"), sent.subList(sent.size() - 2, sent.size()));
    }

    @Test
    public void brokenCrcBecomesFailure99() {
        // A type-83 packet whose CRC does not match, handed straight to parseResponse without
        // going through the transport.
        byte[] packet = DataTypeConverter.hexStringToByteArray("83000300018000000000");
        ByteArrayBuffer buffer = new ByteArrayBuffer(packet.length);
        buffer.append(packet, 0, packet.length);

        DeviceResponse.getInstance().parseResponse(buffer);

        // Read without waiting, since parseResponse delivers the failure to the listener before it
        // returns.
        PayPadResponse reply = responses.get(responses.size() - 1);
        assertEquals("FailureResponse", reply.getCategory());
        assertEquals(99, ((FailureResponse) reply.getResponseObj()).getFailureCode());
    }

    private void readCard() {
        GenericDataRequest request = new GenericDataRequest();
        // Timeout and amount go as strings.
        request.setTimeOut("60");
        request.setAmount("10.0");
        ralnoRo.procesRequest(RequestType.READ_ALL, request);
    }

    private void pinRequest(String last4) {
        PinRequest request = new PinRequest();
        request.setPinFormart("0");
        request.setLast4DegitPan(last4);
        ralnoRo.procesRequest(RequestType.PIN_CAPTURE, request);
    }

    /** Host requests (type 82) seen by the paypad since it connected, by command code. */
    private List<String> commands() {
        // Iterates over a snapshot of the packets logged so far.
        List<String> commands = new ArrayList<>();
        for (String packet : new ArrayList<>(paypad.packets())) {
            if (packet.startsWith("82")) {
                // For "82000200017987F017", characters 6 to 10 are "0001", the command code that
                // follows the type and the next four hex digits.
                commands.add(packet.substring(6, 10));
            }
        }
        return commands;
    }

    private PayPadResponse await(RequestType type) throws InterruptedException {
        idleUntil(() -> find(responses, type) != null);
        return find(responses, type);
    }

    /** The first response of the type, or null. */
    static PayPadResponse find(List<PayPadResponse> responses, RequestType type) {
        for (PayPadResponse response : responses) {
            if (response.getRequestType() == type) {
                return response;
            }
        }
        return null;
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock by the given time, running delayed messages that fall
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. The assert afterwards turns a timeout
        // into a test failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
