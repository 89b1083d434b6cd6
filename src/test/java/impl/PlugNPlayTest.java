package impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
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

    private boolean run(String... args) throws Exception {
        lines.clear();
        return ExampleRun.start(Arrays.asList(args), lines::add);
    }

    private JSONObject result(String line) throws Exception {
        return new JSONObject(line.substring("onResponse ".length())).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void discoverListsTheDonglesTheRadioFinds() throws Exception {
        assertTrue(run("discover", "--seconds=10"));
        assertEquals("dongles []", lines.get(lines.size() - 1));

        assertTrue(run("discover", "--devices=KT0101000012345,RP750-2002", "--seconds=10"));
        assertTrue(lines.get(lines.size() - 1).matches("dongles \\[(RP750-2002, KT0101000012345|KT0101000012345, RP750-2002)]"));
    }

    @Test
    public void requestIsPostedToTheGatewayAndItsReplyRelayed() throws Exception {
        assertTrue(run("request", "2001", "M1", "T1", "balance", "--seconds=10"));
        JSONObject result = result(lines.get(lines.size() - 1));
        assertEquals("0000", result.getString("responseCode"));
        assertEquals("T1", result.getString("TID"));
        assertEquals("TX000001", result.getString("txnId"));
    }

    @Test
    public void missingInputOrZeroAmountAnswers8002() throws Exception {
        for (String[] args : new String[][] {
                {"request", "2001", "M1", "T1", "null"},
                {"request", "2001", " ", "T1", "balance"},
                {"request", "2001", "M1", "", "balance"},
                {"pay", "0", "M1", "T1", "sale"}}) {
            assertTrue(run(args));
            assertEquals("8002", result(lines.get(0)).getString("responseCode"));
        }
    }

    @Test
    public void gatewayThatAnswersNothingGives9999() throws Exception {
        assertTrue(run("request", "2001", "M1", "T1", "balance", "--no-gateway", "--seconds=20"));
        assertEquals("9999", result(lines.get(lines.size() - 1)).getString("responseCode"));
    }
}
