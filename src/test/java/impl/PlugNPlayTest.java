/*
 * Runs PlugNPlay's jobs (discover, dongle-id, pay and request) through the example host with
 * argument lists like a command line, with the radio shadowed by RadioStandIn. The run method
 * collects the host's output lines and returns whether an answer came. The answered method turns a
 * missing answer into a failure showing those lines, and result parses the JSON of an onResponse
 * line. Tests then match exact lines, toasts, and fields of the first result entry.
 */
package impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import example.ExampleRun;

import stubs.RadioStandIn;

/**
 * The jobs of PlugNPlay as the example host app runs them, with the radio and gateway stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadioStandIn.class)
public class PlugNPlayTest {

    private final List<String> lines = new ArrayList<>();

    /** Each test starts as a new host process would, with no SDK singletons left from another. */
    @Before
    public void newProcess() {
        NewProcess.start();
    }

    private boolean run(String... args) throws Exception {
        lines.clear();
        return ExampleRun.start(Arrays.asList(args), lines::add);
    }

    private void answered(String... args) throws Exception {
        boolean answered = run(args);
        assertTrue(String.join("\n", lines), answered);
    }

    /**
     * Strips the onResponse prefix and returns the first entry of the result array, e.g. one with
     * responseCode 8002.
     */
    private JSONObject result(String line) throws Exception {
        return new JSONObject(line.substring("onResponse ".length())).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void discoverListsTheDonglesTheRadioFinds() throws Exception {
        answered("discover", "--seconds=10");
        assertEquals(Arrays.asList("dongles []"), lines);

        answered("discover", "--devices=KT0101000012345,RP750-2002", "--seconds=10");
        // Both found dongles are listed in no fixed order, so the pattern accepts either order.
        assertTrue(lines.get(lines.size() - 1).matches("dongles \\[(RP750-2002, KT0101000012345|KT0101000012345, RP750-2002)]"));
    }

    @Test
    public void dongleIdConnectsTheOnlyDongleOrAsksWhichOne() throws Exception {
        answered("dongle-id", "--devices=KT0101000012345", "--seconds=60");
        // With one dongle there is no dialog, and the ID line comes last.
        assertFalse(String.join("\n", lines).contains("dialog"));
        assertTrue(String.join("\n", lines), lines.contains("toast Please Wait, Connecting To Device"));
        assertEquals("onReturnDongleId KT0101000012345", lines.get(lines.size() - 1));
    }

    @Test
    public void dongleIdShowsTheDongleDialogAndConnectsThePickedOne() throws Exception {
        answered("dongle-id", "--devices=KT0101000012345,RP750-2002", "--pick=KT0101000012345", "--seconds=60");
        // Index 1 is the dialog listing both dongles in either order, and index 2 records the
        // pick.
        assertTrue(lines.get(1).matches("dialog Please Select A Dongle \\[(RP750-2002, KT0101000012345|KT0101000012345, RP750-2002)]"));
        assertEquals("picked KT0101000012345", lines.get(2));
        assertEquals("onReturnDongleId KT0101000012345", lines.get(lines.size() - 1));
    }

    @Test
    public void dongleIdWithNoDeviceSaysSo() throws Exception {
        // With no device announced the run gives no answer, so run's false result is expected
        // here.
        assertFalse(run("dongle-id", "--seconds=8"));
        assertTrue(String.join("\n", lines), lines.contains("toast No Device Detected. Please Turn On The Device And Try Again"));
    }

    @Test
    public void payReadsTheCardOnThePaypadAndReturnsTheChargeSlip() throws Exception {
        answered("pay", "10", "M1", "T1", "sale", "--devices=KT0101000012345", "--seconds=60");
        JSONObject result = result(lines.get(lines.size() - 1));
        assertEquals("Charge slip created", result.getString("message"));
        // printData carries merchant, terminal, transaction ID and AUTH value: M1, T1, TX000001
        // and 100000.
        assertEquals("MID M1 TID T1 TXN TX000001 AUTH 100000", result.getString("printData"));
    }

    @Test
    public void payByChipIsConfirmedOnThePaypadBeforeTheChargeSlip() throws Exception {
        answered("pay", "10", "M1", "T1", "sale", "--devices=KT0101000012345", "--card=icc", "--seconds=60");
        // The chip read's toast must appear before the final result carries 0000.
        assertTrue(String.join("\n", lines), lines.contains("toast Card Read Successfully"));
        assertEquals("0000", result(lines.get(lines.size() - 1)).getString("responseCode"));
    }

    @Test
    public void requestIsPostedToTheGatewayAndItsReplyRelayed() throws Exception {
        answered("request", "2001", "M1", "T1", "balance", "--seconds=10");
        JSONObject result = result(lines.get(lines.size() - 1));
        assertEquals("0000", result.getString("responseCode"));
        assertEquals("T1", result.getString("TID"));
        assertEquals("TX000001", result.getString("txnId"));
    }

    @Test
    public void missingInputOrZeroAmountAnswers8002() throws Exception {
        // The literal word null, a blank merchant ID, an empty terminal ID and an amount of 0 each
        // get code 8002 as the first output line, with no --seconds given.
        for (String[] args : new String[][] {
                {"request", "2001", "M1", "T1", "null"},
                {"request", "2001", " ", "T1", "balance"},
                {"request", "2001", "M1", "", "balance"},
                {"pay", "0", "M1", "T1", "sale"}}) {
            answered(args);
            assertEquals("8002", result(lines.get(0)).getString("responseCode"));
        }
    }

    @Test
    public void gatewayThatAnswersNothingGives9999() throws Exception {
        // With --no-gateway no gateway answers, yet the host still answers, with code 9999.
        answered("request", "2001", "M1", "T1", "balance", "--no-gateway", "--seconds=20");
        assertEquals("9999", result(lines.get(lines.size() - 1)).getString("responseCode"));
    }
}
