package galritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import impl.NewProcess;
import impl.PlugNPlay;
import service.IMPOS;
import stubs.AudioTrackStandIn;
import stubs.RadioStandIn;
import stubs.Rp750xAudioJackStandIn;
import stubs.Rp750xReader;
import stubs.SquareDecodeStandIn;

/**
 * The RP750x reader (RI) jobs over the audio jack: the audio-jack reader stand-in, with the
 * landimposaudio decoder and AudioTrack's short write standing in, the gateway and the radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioStandIn.class, AudioTrackStandIn.class, SquareDecodeStandIn.class})
public class RiAudioJackTest {

    // Collects each callback or host line in arrival order; JUnit builds a new test instance per
    // test, so it starts empty every time.
    private final List<String> lines = new ArrayList<>();

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    @Test
    public void dongleIdActivatesTheReaderOverTheAudioJackAndLoadsItsKeys() throws Exception {
        Rp750xReader reader = new Rp750xReader();
        new Rp750xAudioJackStandIn().setApplication(reader::reply);
        PlugNPlay.getInstance(new IMPOS() {
            @Override
            public void onReturnDongleId(String dongleId) {
                lines.add("onReturnDongleId " + dongleId);
            }

            @Override
            public void onResponse(String message) {
                lines.add("onResponse " + message);
            }
        }, RuntimeEnvironment.getApplication()).getDongleId();
        // Key loading ends with a toast rather than a callback, so the test polls the latest
        // toast, allowing up to 60 seconds of looper time.
        RiJobsTest.await(() -> "Public Keys Were Loaded Successfully".equals(ShadowToast.getTextOfLatestToast()), 60000);
        // The list must hold only the ID line, so any onResponse during the key load fails the
        // test.
        assertEquals(Arrays.asList("onReturnDongleId RP750001"), lines);
        assertEquals(9, reader.getAids().size());
        assertEquals(31, reader.getKeyCount());
    }

    private JSONObject pay(String card) throws Exception {
        // The audio jack is chosen through --devices and the card kind through --card; lines is
        // filled by the shared helper, which reads the result from its last entry.
        return RiJobsTest.pay(Arrays.asList("pay", "10", "M1", "T1", "sale", "--devices=AudioJack", "--card=" + card, "--seconds=60"), lines);
    }

    @Test
    public void payByChipOverTheAudioJack() throws Exception {
        JSONObject result = pay("chip");
        assertTrue(String.join("\n", lines), lines.contains("toast VISA CREDIT Application Selected"));
        assertEquals("TX000001", result.getString("txnId"));
        assertEquals("0000", result.getString("responseCode"));
    }

    @Test
    public void payWithAStripeCardOverTheAudioJackTakesThePinOnTheReaderKeypad() throws Exception {
        JSONObject result = pay("stripe");
        assertTrue(String.join("\n", lines), lines.contains("toast Waiting For PIN"));
        // the gateway asked for a PIN (TX000001); the keypad's PIN block was posted (TX000002)
        assertEquals("TX000002", result.getString("txnId"));
        assertEquals("0000", result.getString("responseCode"));
    }
}
