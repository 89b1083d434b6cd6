/*
 * Checks how RI handles single reader replies with no reader attached, by feeding maps built by
 * response straight into its responseHandler after setting its fields by hand. The Wrapper's
 * listener records card reads, confirmations and IDs in events. Tests check those events, RI's and
 * the wrapper's fields, and the latest toast. The static second flag is cleared before each test,
 * since it outlives a test instance.
 */
package galritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import wrapper.Dongle;
import wrapper.Wrapper;
import wrapper.WrapperListener;

/** RI's rules on the reader's replies that the jobs rest on, with no reader connected. */
@RunWith(RobolectricTestRunner.class)
public class RiRulesTest {

    private final List<String> events = new ArrayList<>();
    private Wrapper wrapper;
    private RI ri;

    @Before
    public void reader() {
        RI.setSecond(false);
        wrapper = new Wrapper(RuntimeEnvironment.getApplication(), Dongle.RI, new WrapperListener() {
            public void onCompleteReadCard(Wrapper w) {
                events.add("read " + w.getPan());
            }

            public void onCompleteConfirm(Wrapper w) {
                events.add("confirm " + w.getStatus());
            }

            public void onFallback() {
            }

            public void onReturnPin(Wrapper w) {
            }

            public void onReturnDongleID(String id) {
                events.add("id " + id);
            }

            public void onCompleteDiscovery(Map devices) {
            }

            public void onDongleConnected(boolean status) {
            }
        });
        ri = new RI(RuntimeEnvironment.getApplication(), wrapper);
    }

    /**
     * Builds a reply holding the command and a Success code; pairs run key, value, key, value, and
     * an odd count throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map response(Command command, Object... pairs) {
        Map response = new EnumMap(Parameter.class);
        response.put(Parameter.Command, command);
        response.put(Parameter.ResponseCode, ResponseCode.Success);
        for (int i = 0; i < pairs.length; i += 2) {
            response.put(pairs[i], pairs[i + 1]);
        }
        return response;
    }

    @Test
    public void capabilitiesWithoutASerialLeaveTheReaderUnactivatedAndTheNextAnswerIsRefused() {
        // Set to true first, so the assertion shows the reply without a serial turns it back to
        // false.
        ri.initialized = true;
        ri.responseHandler.onResponse(response(Command.ReadCapabilities));
        assertFalse(ri.initialized);
        assertEquals("Please Avoid Multiple Tap To Activate Requests. Please Click On Tap To Activate Now", ShadowToast.getTextOfLatestToast());

        // refused with a stop, which fails with no reader there and is not sent again
        ri.responseHandler.onResponse(response(Command.ReadCapabilities, Parameter.InterfaceDeviceSerialNumber, "rp750001 "));
        // The first reply with a serial after the refusal is dropped: no serial is stored and the
        // request count stays 0.
        assertNull(ri.dongleSN);
        assertEquals(0, ri.requestCount);

        // Sent again, the same reply is taken: "rp750001 " is trimmed and upper-cased to RP750001
        // for both RI and the wrapper.
        ri.responseHandler.onResponse(response(Command.ReadCapabilities, Parameter.InterfaceDeviceSerialNumber, "rp750001 "));
        assertEquals("RP750001", ri.dongleSN);
        assertEquals("RP750001", wrapper.dongleID);
    }

    @Test
    public void aChipReadTheCardDeclinesEndsWithAFailedConfirm() {
        // A cryptogram information value of 00 on the read makes RI report a failed confirm, and
        // it is the first event, with no card-read event before it.
        ri.responseHandler.onResponse(response(Command.EMVTransactionData, Parameter.CryptogramInformationData, "00",
                Parameter.ApplicationLabel, "VISA CREDIT "));
        assertEquals("confirm false", events.get(0));
        assertEquals("Declined", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCompletionTheCardDeclinesReportsE1WithTheReadData() {
        ri.pendingMessage = "9F26|A1";
        ri.stopStack.push(Command.EMVTransactionStop);
        // Pushed last, the completion sits on top of the stop, matching the reply's command.
        ri.stopStack.push(Command.EMVCompleteTransaction);
        ri.responseHandler.onResponse(response(Command.EMVCompleteTransaction, Parameter.CryptogramInformationData, "00"));
        assertEquals("confirm false", events.get(0));
        // The decline appends responseCode|E1 after a comma to the pending read data, then clears
        // the pending message.
        assertEquals("9F26|A1,responseCode|E1", wrapper.getCompleteTransactionTlvMap());
        assertNull(ri.pendingMessage);
    }

    @Test
    public void aReadAskedForBeforeTheReaderAnswersTheStopStartsAfterTheAnswerWithoutTheDols() {
        ri.initialized = true;
        ri.dongleState = 1;
        // A stop is still awaiting its answer, so the read is held back and the second flag stays
        // false.
        ri.stopping = true;
        ri.readCard("1000");
        assertFalse(RI.isSecond());

        ri.responseHandler.onResponse(response(Command.EMVTransactionStop));
        assertFalse(RI.isSecond());
        // The read resumes from a task posted to the main looper rather than inside the handler,
        // so one looper task must run before the flag turns true.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(RI.isSecond());
        // its first command was EMVStartTransaction, which fails with no reader there
        assertEquals("Transaction Cancelled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCardNumberIsMaskedButForItsEndsAndAShortOneIsRefused() {
        // Keeps the first four and last four digits and masks the rest: 4761739001010119 gives
        // 4761XXXXXXXX0119.
        ri.setMaskedPan("4761739001010119");
        assertEquals("4761XXXXXXXX0119", wrapper.getPan());
        // A nine-digit number is refused: the wrapper's card number becomes null and a toast asks
        // the user to contact support.
        ri.setMaskedPan("476173900");
        assertNull(wrapper.getPan());
        assertEquals("Unable to fetch Card Number. Please Contact Customer Care", ShadowToast.getTextOfLatestToast());
    }
}
