package ralnoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.ralnoro.mpos.android.utils.DataTypeConverter;
import example.ExampleRun;
import impl.NewProcess;
import impl.PlugNPlay;
import pojo.Environment;
import service.IMPOS;
import stubs.GatewayStandIn;
import stubs.KtPaypadStandIn;
import stubs.RadioStandIn;
import wrapper.Dongle;
import wrapper.Wrapper;
import wrapper.WrapperListener;

/**
 * The KT paypad (JP) jobs as the example host app runs them with the radio, paypad and gateway
 * stand-ins, then the JP branches they rest on, against the paypad stand-in alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class JpJobsTest {

    private final List<String> lines = new ArrayList<>();
    /**
     * Holds listener or callback markers; await removes each one it waits for.
     */
    private final List<String> events = new ArrayList<>();
    private KtPaypadStandIn paypad;
    private JP jp;

    /** Each test starts as a new host process would, with no SDK singletons left from another. */
    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @After
    public void powerOff() throws Exception {
        if (paypad != null) {
            paypad.stop();
        }
    }

    private JSONObject run(String... args) throws Exception {
        lines.clear();
        boolean answered = ExampleRun.start(Arrays.asList(args), lines::add);
        assertTrue(String.join("\n", lines), answered);
        // Returns the first onResponse line's result, not the last, or null when there is none.
        for (String line : lines) {
            if (line.startsWith("onResponse ")) {
                return new JSONObject(line.substring("onResponse ".length())).getJSONArray("result").getJSONObject(0);
            }
        }
        return null;
    }

    @Test
    public void payWithACardThatNeedsAPinTakesThePinOnThePaypad() throws Exception {
        // service code 220: the gateway asks for a PIN (TX000001), the PIN block is posted (TX000002)
        JSONObject result = run("pay", "10", "M1", "T1", "sale", "--devices=KT0101000012345",
                "--track2=4761739001010119=25122200000000000000", "--seconds=60");
        assertEquals("Charge slip created", result.getString("message"));
        assertEquals("TX000002", result.getString("txnId"));
    }

    @Test
    public void refundReadsTheCardAndTheActivityEndStopsThePaypadService() throws Exception {
        JSONObject result = run("refund", "10", "M1", "T1", "refund", "--devices=KT0101000012345", "--seconds=60");
        assertEquals("MID M1 TID T1 TXN TX000001 AUTH 100000", result.getString("printData"));
        // After a refund, the host's last line shows the paypad's Bluetooth service being stopped.
        assertEquals("service stopped com.ralnoro.mpos.android.BluetoothService", lines.get(lines.size() - 1));
    }

    @Test
    public void aSecondPaymentWithThePaypadConnectedReadsAtItsOwnAmount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        paypad = new KtPaypadStandIn();
        RadioStandIn.announce(Arrays.asList(paypad.device()));
        GatewayStandIn gateway = GatewayStandIn.start();
        try {
            PlugNPlay plugNPlay = PlugNPlay.getInstance(new IMPOS() {
                @Override
                public void onReturnDongleId(String dongleId) {
                }

                @Override
                public void onResponse(String message) {
                    // Records only a marker; since await removes it, each await waits for a new
                    // answer.
                    events.add("onResponse");
                }
            }, app);
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 10, Environment.ANYOTHER, gateway.url());
            await("onResponse");
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 20.5, Environment.ANYOTHER, gateway.url());
            await("onResponse");
        } finally {
            gateway.stop();
        }
        List<String> reads = params("2E01");
        assertEquals(2, reads.size());
        // Each 2E01 request's parameters, converted from hex to text, carry the amount to two
        // places: 10 gives 10.00 and 20.5 gives 20.50.
        assertEquals("60|10.00", DataTypeConverter.hexStringToString(reads.get(0)));
        assertEquals("60|20.50", DataTypeConverter.hexStringToString(reads.get(1)));
    }

    // JP on its own: connected to the paypad stand-in, reporting to a wrapper that records each callback

    private void connectAndReadChip() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        paypad = new KtPaypadStandIn();
        // A chip card makes the read report entry mode 051, which the wait below expects.
        paypad.setCard("icc");
        Wrapper wrapper = new Wrapper(app, Dongle.NONE, new WrapperListener() {
            @Override
            public void onCompleteReadCard(Wrapper wrapper) {
                events.add("read " + wrapper.getPosEntryMode());
            }

            @Override
            public void onCompleteConfirm(Wrapper wrapper) {
                events.add("confirmed " + wrapper.getStatus());
            }

            @Override
            public void onFallback() {
            }

            @Override
            public void onReturnPin(Wrapper wrapper) {
            }

            @Override
            public void onReturnDongleID(String id) {
            }

            @Override
            public void onCompleteDiscovery(Map devices) {
            }

            @Override
            public void onDongleConnected(boolean status) {
            }
        });
        wrapper.setBluetoothDevice(paypad.device());
        // The static amount is set before JP is built and starts the read.
        Utilitis.firstAmount = "10";
        jp = new JP(app, wrapper);
        jp.startDevice();
        // Returns only after the chip read's event, so confirmTransaction follows a finished read.
        await("read 051");
    }

    private void await(String event) throws Exception {
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
                paypad.startRequestedService();
            }
            Thread.sleep(10);
        }
        // Removing the event lets a later call wait for the same text again; a missing event fails
        // with all recorded events shown.
        assertTrue(events.toString(), events.remove(event));
    }

    /** The parameters of each request with this command the paypad received, in order. */
    private List<String> params(String command) {
        List<String> params = new ArrayList<>();
        for (String packet : new ArrayList<>(paypad.packets())) {
            // Keeps packets starting with 82 whose characters 6 to 10 equal the command; the
            // parameters are what lies between character 10 and the final eight characters.
            if (packet.startsWith("82") && packet.substring(6, 10).equals(command)) {
                params.add(packet.substring(10, packet.length() - 8));
            }
        }
        return params;
    }

    private String lastParams(String command) {
        List<String> params = params(command);
        // Null when the command was never sent, which the polling loop in the last test relies on.
        return params.isEmpty() ? null : params.get(params.size() - 1);
    }

    @Test
    public void confirmHandsTheCardsVerdictOnTheIssuerResponseToTheWrapper() throws Exception {
        connectAndReadChip();

        // The third argument splits on NN: its first part A1B2C3D4 goes into the 91 field with
        // length 04 ahead of it.
        jp.confirmTransaction("0000", "100000", "A1B2C3D4NN00");
        await("confirmed true");
        // 89 authorisation code, 8A response code, 91 issuer authentication data
        assertEquals("8906313030303030" + "8A023030" + "9104A1B2C3D4", lastParams("2303"));

        // With response code 0005 the listener reports a failed confirm.
        jp.confirmTransaction("0005", "100000", "A1B2C3D4NN05");
        await("confirmed false");
    }

    @Test
    public void issuerScriptsGoInTheirTemplatesAndNoIssuerDataStopsTheTransaction() throws Exception {
        connectAndReadChip();

        jp.confirmTransaction("0000", "100000", "A1B9L4W7BJ77KQ31253A8270");
        await("confirmed true");
        // Parts after the second NN are placed in their given order between the 89 and 8A fields.
        assertEquals("8906313030303030" + "72039F1800" + "8A023030" + "9104A1B2C3D4", lastParams("2303"));

        jp.confirmTransaction("0000", "100000", "A1X1M1E0ME96YZ17230Z9327GM42506A7256");
        await("confirmed true");
        assertEquals("8906313030303030" + "71039F1801" + "72039F1802" + "8A023030" + "9104A1B2C3D4", lastParams("2303"));

        // Null issuer data leads to a 2304 request with parameters 3131; no listener event marks
        // it, so the loop polls for the packet for up to 100 rounds.
        jp.confirmTransaction("0000", "100000", null);
        for (int i = 0; i < 100 && lastParams("2304") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertEquals("3131", lastParams("2304"));
    }
}
