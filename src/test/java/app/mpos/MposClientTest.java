/*
 * Drives the MposClient singleton against a local GatewayStandIn and watches two outlets. JSON
 * replies handed to the PosResponder listener pile up in responses, while calls the client makes
 * back on the Wrapper card (PIN prompt, transaction confirm) are logged as text in dongle. setUp
 * points the client at the gateway before every test. Each test then sets a state code and
 * optionally a card, calls sendSdkRequest and waits on one outlet or the other. The wait helpers
 * idle the main looper so that results posted to it get delivered.
 */
package app.mpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import impl.PosResponder;
import pojo.Environment;
import service.IMPOS;
import stubs.GatewayStandIn;
import wrapper.Dongle;
import wrapper.Wrapper;
import wrapper.WrapperServices;

/**
 * MposClient against the gateway stand-in: the URL it picks, and what it does with each kind of
 * reply to a card read.
 */
@RunWith(RobolectricTestRunner.class)
public class MposClientTest {

    /**
     * Each onResponse message in arrival order; tests take them with remove(0), so the next reply
     * is read next.
     */
    private final List<String> responses = new ArrayList<>();
    /**
     * Card callbacks as text, in the form "pinPrompt <status>" or "confirm <code> <auth>
     * <issuerData>".
     */
    private final List<String> dongle = new ArrayList<>();
    private GatewayStandIn gateway;
    /**
     * The client is a singleton shared by all tests, so setUp must reset every setting a test may
     * change: merchant ID, terminal ID, custom URL and card.
     */
    private final MposClient client = MposClient.getInstance();
    private Wrapper card;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayStandIn.start();
        PosResponder.getInstance().setListener(new IMPOS() {
            @Override
            public void onReturnDongleId(String dongleId) {
            }

            @Override
            public void onResponse(String message) {
                responses.add(message);
            }
        });
        // Wrapper subclass that records the two callbacks instead of driving a reader.
        card = new Wrapper(RuntimeEnvironment.getApplication(), Dongle.NONE, new WrapperServices()) {
            @Override
            public void pinPrompt(String status) {
                dongle.add("pinPrompt " + status);
            }

            @Override
            public void confirmTransaction(String responseCode, String authCode, String issuerData) {
                dongle.add("confirm " + responseCode + " " + authCode + " " + issuerData);
            }
        };
        card.dongleID = "RP750001";
        card.setDongleName(Dongle.RI);
        client.setRequestData("sale");
        client.setMerchantId("M1");
        client.setTerminalId("T1");
        // With ANYOTHER the client posts to the custom URL, as the first test shows.
        client.setEnvironment(Environment.ANYOTHER);
        client.setCustomUrl(gateway.url());
        client.setCallback(card);
        // Cleared so that tests without a card do not inherit one from an earlier test.
        client.setCard(null);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private JSONObject awaitResponse() throws Exception {
        // Up to 500 rounds of 10 ms idling plus a 10 ms sleep, about 5 to 10 s; if nothing came,
        // remove(0) throws and the test fails.
        for (int i = 0; i < 500 && responses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return new JSONObject(responses.remove(0));
    }

    private void awaitDongle() throws Exception {
        // Gives up silently on timeout; the caller's dongle.remove(0) then fails.
        for (int i = 0; i < 500 && dongle.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void anyOtherEnvironmentPostsToTheCustomUrlOrRefusesWithoutOne() throws Exception {
        client.setState(2001);
        client.sendSdkRequest();
        JSONObject reply = awaitResponse().getJSONArray("result").getJSONObject(0);
        assertEquals("0000", reply.getString("responseCode"));
        assertEquals("M1", reply.getString("MID"));

        // Without a custom URL, the refusal 8002 is already in responses when sendSdkRequest
        // returns, so it is read without waiting.
        client.setCustomUrl(null);
        client.sendSdkRequest();
        assertEquals("8002", new JSONObject(responses.remove(0)).getJSONArray("result").getJSONObject(0).getString("responseCode"));
    }

    @Test
    public void merchantIdWithAnAmpersandReachesTheGatewayWhole() throws Exception {
        // The gateway echoes MID, so getting "M&S1" back shows the ampersand was neither cut off
        // nor taken as a separator on the way.
        client.setMerchantId("M&S1");
        client.setState(2001);
        client.sendSdkRequest();
        assertEquals("M&S1", awaitResponse().getJSONArray("result").getJSONObject(0).getString("MID"));
    }

    @Test
    public void approvedSwipeGetsItsChargeSlipWithTokenAndPrintData() throws Exception {
        // Plain-text track 2 with entry mode 021 leads straight to an approval, so the card is
        // never called back.
        card.setTrack2("4761739001010119=25122010000000000000");
        card.setPosEntryMode("021");
        client.setState(1001);
        client.setCard(card);
        client.sendSdkRequest();

        JSONObject reply = awaitResponse();
        assertEquals("TKTX000001", reply.getString("newToken"));
        JSONObject result = reply.getJSONArray("result").getJSONObject(0);
        assertEquals("Charge slip created", result.getString("message"));
        assertEquals("0000", result.getString("responseCode"));
        assertEquals("MID M1 TID T1 TXN TX000001 AUTH 100000", result.getString("printData"));
        assertTrue(dongle.isEmpty());
    }

    @Test
    public void swipeThatNeedsAPinIsPromptedThenSentAgainWithIt() throws Exception {
        // This track is passed as the hex of its characters; the gateway answers it with a PIN
        // request, which reaches the card as pinPrompt with status 000001.
        card.setTrack2(hex("4761739001010119=25122200000000000000"));
        card.setPosEntryMode("021");
        client.setState(1001);
        client.setCard(card);
        client.sendSdkRequest();
        awaitDongle();
        assertEquals("pinPrompt 000001", dongle.remove(0));

        card.setPin("1234");
        // Handing the PIN back makes the client send the request again, and the gateway counts it
        // as the second transaction, hence TX000002.
        card.returnPin(card);
        JSONObject result = awaitResponse().getJSONArray("result").getJSONObject(0);
        assertEquals("TX000002", result.getString("txnId"));
        assertEquals("0000", result.getString("responseCode"));
    }

    @Test
    public void chipCardIsConfirmedOnTheCardBeforeItsChargeSlip() throws Exception {
        // Chip data with entry mode 051: the approval goes to confirmTransaction on the card
        // first, and the charge slip only follows completeConfirm.
        card.setTlv("9F26|0123456789ABCDEF, 9F02|000000001000");
        card.setPosEntryMode("051");
        client.setState(1001);
        client.setCard(card);
        client.sendSdkRequest();
        awaitDongle();
        assertEquals("confirm 0000 100000 5458303030303031NN00", dongle.remove(0));

        // The card reports a failed confirm, and the final reply carries 0001 for the same
        // transaction, TX000001.
        card.setStatus(false);
        card.completeConfirm(card);
        JSONObject result = awaitResponse().getJSONArray("result").getJSONObject(0);
        assertEquals("0001", result.getString("responseCode"));
        assertEquals("TX000001", result.getString("txnId"));
    }

    private static String hex(String text) {
        // Two uppercase hex digits per character, e.g. "49" becomes "3439".
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    @Test
    public void refusedRequestIsRelayedAsItCame() throws Exception {
        client.setState(1001);
        // An empty terminal ID gets the request refused; its StatusCode 1 and code 8002 come
        // through as they were, and the card is not called.
        client.setTerminalId("");
        client.setCard(card);
        card.setTrack2("4761739001010119=25122010000000000000");
        card.setPosEntryMode("021");
        client.sendSdkRequest();
        JSONObject reply = awaitResponse();
        assertEquals("1", reply.getString("StatusCode"));
        assertEquals("8002", reply.getJSONArray("result").getJSONObject(0).getString("responseCode"));
        assertTrue(dongle.isEmpty());
    }
}
