package galritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import example.ExampleRun;
import impl.NewProcess;
import impl.PlugNPlay;
import pojo.Environment;

import service.IMPOS;
import stubs.GatewayStandIn;
import stubs.RadioStandIn;
import stubs.Rp750xReader;
import stubs.Rp750xReaderStandIn;
import wrapper.Dongle;
import wrapper.DongleDiscovery;
import wrapper.Wrapper;

/**
 * The RP750x reader (RI) jobs over Bluetooth as the example host app runs them, with the radio,
 * reader and gateway stand-ins; then the wrapper's calls on a reader that PlugNPlay connected.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class RiJobsTest {

    /**
     * Shared by pay and host: each callback or host output line lands here in order, and tests
     * read positions in it, with index 0 being the ID line.
     */
    private final List<String> lines = new ArrayList<>();

    /** Each test starts as a new host process would, with no SDK singletons left from another. */
    @Before
    public void newProcess() {
        NewProcess.start();
    }

    private JSONObject pay(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("pay", "10", "M1", "T1", "sale", "--devices=RP750-2002", "--seconds=60"));
        args.addAll(Arrays.asList(options));
        lines.clear();
        return pay(args, lines);
    }

    /** Runs the example host's payment with args: the gateway's result, once the reader's ID was read. */
    static JSONObject pay(List<String> args, List<String> lines) throws Exception {
        // False means the run ended without an answer; the joined lines become the failure
        // message.
        boolean answered = ExampleRun.start(args, lines::add);
        assertTrue(String.join("\n", lines), answered);
        assertTrue(String.join("\n", lines), lines.contains("onReturnDongleId RP750001"));
        // The last line must be the onResponse answer; the first entry of its result array is
        // returned, e.g. one holding txnId TX000001 and responseCode 0000.
        String last = lines.get(lines.size() - 1);
        return new JSONObject(last.substring("onResponse ".length())).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void payWithAStripeCardThatNeedsAPinTakesThePinOnTheReaderKeypad() throws Exception {
        JSONObject result = pay("--card=stripe");
        assertTrue(String.join("\n", lines), lines.contains("toast Waiting For PIN"));
        // the gateway asked for a PIN (TX000001); the keypad's PIN block was posted (TX000002)
        assertEquals("TX000002", result.getString("txnId"));
        assertEquals("0000", result.getString("responseCode"));
    }

    @Test
    public void payByChipIsConfirmedOnTheCardBeforeTheChargeSlip() throws Exception {
        JSONObject result = pay("--card=chip");
        assertTrue(String.join("\n", lines), lines.contains("toast VISA CREDIT Application Selected"));
        // the card approved the issuer's answer (cryptogram 40), so the slip carries 0000
        assertEquals("TX000001", result.getString("txnId"));
        assertEquals("0000", result.getString("responseCode"));
    }

    @Test
    public void aCardWithTwoApplicationsGoesOnWithThePickedOne() throws Exception {
        // Two applications on the card make the host show a dialog; --pick names the one the run
        // chooses, and the toast then confirms that one.
        JSONObject result = pay("--card=chip_two_applications", "--pick=VISA ELECTRON");
        assertTrue(String.join("\n", lines), lines.contains("dialog Please Select An Application [VISA CREDIT, VISA ELECTRON]"));
        assertTrue(String.join("\n", lines), lines.contains("toast VISA ELECTRON Application Selected"));
        assertEquals("0000", result.getString("responseCode"));
    }

    /** The host app on its own, with the radio announcing the reader stand-in. */
    private PlugNPlay host(Rp750xReaderStandIn standIn, Rp750xReader reader) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        standIn.setApplication(reader::reply);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Rp750xReaderStandIn.MAC);
        // The same name that pay passes in --devices.
        shadowOf(device).setName("RP750-2002");
        // The radio reports only this device on its scan passes.
        RadioStandIn.announce(Arrays.asList(device));
        return PlugNPlay.getInstance(new IMPOS() {
            @Override
            public void onReturnDongleId(String dongleId) {
                lines.add("onReturnDongleId " + dongleId);
            }

            @Override
            public void onResponse(String message) {
                lines.add("onResponse " + message);
            }
        }, app);
    }

    @Test
    public void dongleIdLoadsTheKeysThenTheWrapperWakesPausesAndReleasesTheReader() throws Exception {
        Rp750xReaderStandIn standIn = new Rp750xReaderStandIn();
        Rp750xReader reader = new Rp750xReader();
        PlugNPlay plugNPlay = host(standIn, reader);

        plugNPlay.getDongleId();
        // The ID line comes first; the key load then goes on and is known done only by its toast,
        // after which the reader model must hold 9 AIDs and 31 keys.
        await(() -> lines.contains("onReturnDongleId RP750001"));
        await(() -> "Public Keys Were Loaded Successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9, reader.getAids().size());
        assertEquals(31, reader.getKeyCount());

        // The wrapper is a field of PlugNPlay, read by reflection to call its lifecycle methods.
        Wrapper wrapper = ReflectionHelpers.getField(plugNPlay, "wrapper");
        wrapper.dongleWakeUp();
        await(() -> sent(standIn, "FF04000300"));
        wrapper.pause();
        await(() -> sent(standIn, "FF00000000"));
        wrapper.resume();
        // Destroy's effects are awaited rather than asserted at once, until the SDK field reads 0;
        // then the dongle is NONE and discovery's map is empty.
        wrapper.destroy();
        await(() -> wrapper.getSdk() == 0);
        assertEquals(Dongle.NONE, wrapper.getDongleName());
        assertTrue(DongleDiscovery.dongleMap.isEmpty());
    }

    @Test
    public void aPaymentAskedForWhileTheKeysLoadLeavesTheLoadWhole() throws Exception {
        Rp750xReaderStandIn standIn = new Rp750xReaderStandIn();
        Rp750xReader reader = new Rp750xReader();
        PlugNPlay plugNPlay = host(standIn, reader);
        GatewayStandIn gateway = GatewayStandIn.start();
        try {
            plugNPlay.getDongleId();
            await(() -> lines.contains("onReturnDongleId RP750001"));
            // Asked right after the ID line, before the key-load toast appears; the load must
            // still end with all 9 AIDs and 31 keys.
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 10, Environment.ANYOTHER, gateway.url());
            await(() -> "Public Keys Were Loaded Successfully".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(9, reader.getAids().size());
            assertEquals(31, reader.getKeyCount());
            // once the keys are loaded, the reader takes a payment again
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 10, Environment.ANYOTHER, gateway.url());
            // Two lines in all: the ID line and one onResponse, whose JSON must carry responseCode
            // 0000.
            await(() -> lines.size() == 2);
        } finally {
            gateway.stop();
        }
        assertTrue(lines.get(1), lines.get(1).contains("\"responseCode\":\"0000\""));
    }

    @Test
    public void aDestroyWhileTheReaderSearchRunsStartsNoNewSearchWhenItFindsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // An empty announcement means the radio finds no device on its pass.
        RadioStandIn.announce(new ArrayList<BluetoothDevice>());
        PlugNPlay plugNPlay = PlugNPlay.getInstance(null, app);
        plugNPlay.dongleDiscover();
        Wrapper wrapper = ReflectionHelpers.getField(plugNPlay, "wrapper");
        // Destroy comes right after discovery starts, while its search pass is still pending.
        wrapper.destroy();

        // the reader search ends with the radio's pass, having found nothing
        await(() -> RadioStandIn.finishedPasses() > 0);
        // The discovery receiver is read from its static field after the pass ends, then compared
        // by identity with every receiver still registered on the application.
        Object receiver = ReflectionHelpers.getStaticField(DongleDiscovery.class, "discoveryReceiver");
        for (ShadowApplication.Wrapper registration : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame("discovery's receiver registered again", receiver, registration.getBroadcastReceiver());
        }
    }

    @Test
    public void aSecondPaymentOnTheConnectedReaderStartsWithoutSettingTheDolsAgain() throws Exception {
        Rp750xReaderStandIn standIn = new Rp750xReaderStandIn();
        PlugNPlay plugNPlay = host(standIn, new Rp750xReader());
        GatewayStandIn gateway = GatewayStandIn.start();
        // Count of FF8107 frames after the first payment, kept to compare with the total after the
        // second.
        int dolFrames;
        try {
            // No getDongleId is called here, yet the first payment's ID line still shows up as
            // index 0.
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 10, Environment.ANYOTHER, gateway.url());
            await(() -> lines.size() == 2);
            dolFrames = count(standIn, "FF8107");
            plugNPlay.doTransaction("sale", "M1", "T1", 1001, 20.5, Environment.ANYOTHER, gateway.url());
            await(() -> lines.size() == 3);
        } finally {
            gateway.stop();
        }
        assertEquals("onReturnDongleId RP750001", lines.get(0));
        assertTrue(lines.get(2), lines.get(2).contains("\"txnId\":\"TX000002\""));
        // The FF8107 count stays at 3 after both payments, so the second sent none; FF8110 appears
        // once per payment, and a frame holding the given string must have been sent.
        assertEquals(3, count(standIn, "FF8107"));
        assertEquals(3, dolFrames);
        assertEquals(2, count(standIn, "FF8110"));
        assertTrue(sent(standIn, "9F0206000000002050"));
    }

    private static int count(Rp750xReaderStandIn standIn, String command) {
        int n = 0;
        for (String frame : standIn.frames()) {
            // Only frames beginning with 0244 count, and the command must start right at character
            // 12.
            if (frame.startsWith("0244") && frame.substring(12).startsWith(command)) {
                n++;
            }
        }
        return n;
    }

    private static boolean sent(Rp750xReaderStandIn standIn, String command) {
        for (String frame : standIn.frames()) {
            // Unlike count, this matches the command anywhere in a 0244 frame, returning on the
            // first hit.
            if (frame.startsWith("0244") && frame.contains(command)) {
                return true;
            }
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 30000);
    }

    /** Runs the main looper until the condition holds, as the example host does. */
    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long clock = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            long now = System.currentTimeMillis();
            // Idles the main looper by the wall time since the last pass, about the 10 ms sleep
            // plus the check, so delayed tasks run near their live pace; the first pass idles
            // about 0 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            Thread.sleep(10);
        }
    }
}
