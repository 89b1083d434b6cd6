package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import impl.NewProcess;
import stubs.AudioTrackStandIn;
import stubs.Rp100xReader;
import stubs.Rp750xAudioJackStandIn;
import stubs.Rp750xReader;
import stubs.SquareDecodeStandIn;

/**
 * The RP350x, RP170c and RP100x readers, and an RP750x initialized again, through the unified API,
 * over the audio jack to the reader stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioTrackStandIn.class, SquareDecodeStandIn.class})
public class AudioJackReadersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Rp750xReader reader = new Rp750xReader();
    // Synchronized because status and responses are filled by callbacks while the test thread
    // polls them.
    private final List<Object> status = Collections.synchronizedList(new ArrayList<Object>());
    private final List<Map> responses = Collections.synchronizedList(new ArrayList<Map>());
    private DeviceManager manager;

    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        public void onResponse(Map response) {
            responses.add(response);
        }

        public void onProgress(ProgressMessage msg, String extraInformation) {
        }
    };

    // Records each device status into the status list; tests compare entries with "connected" and
    // "disconnected".
    private final DeviceStatusHandler statusHandler = ReaderTesting.recording(status);

    @Before
    public void newProcess() {
        NewProcess.start();
    }

    private final ReaderTesting time = new ReaderTesting();

    private void await(List<?> list, int size) {
        // Waits until the list holds the given count of entries, with the 20000 limit passed on to
        // ReaderTesting.
        time.await(list, size, 20000);
    }

    /** The last response, which must be a success. */
    private Map answered(int count) {
        // count is the running total of responses since the test began, not the number of the
        // current call.
        await(responses, count);
        Map response = responses.get(count - 1);
        assertEquals(response.toString(), ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    /** Search reports the reader's one audio-jack device, which initialize opens once it is plugged in. */
    private void connect(DeviceType type, Rp750xAudioJackStandIn standIn) {
        // Search results are checked right after searchDevices returns, so discovery must have
        // completed by then.
        manager = RoamReaderUnifiedAPI.getDeviceManager(type);
        final List<Device> found = new ArrayList<Device>();
        manager.searchDevices(context, new SearchListener() {
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            public void onDiscoveryComplete() {
                // A null marks discovery complete, so a size of 2 means one device and then
                // completion.
                found.add(null);
            }
        });
        assertEquals(2, found.size());
        assertEquals(CommunicationType.AudioJack, found.get(0).getConnectionType());
        // The found device is activated before initialize, which then reports "connected" as its
        // first status.
        manager.getConfigurationManager().activateDevice(found.get(0));
        manager.initialize(context, statusHandler);
        await(status, 1);
        assertEquals("connected", status.get(0));
    }

    private void connectRp350x() {
        Rp750xAudioJackStandIn standIn = new Rp750xAudioJackStandIn();
        standIn.setApplication(reader::reply);
        connect(DeviceType.RP350x, standIn);
    }

    @Test
    public void rp350xReadsCapabilities() {
        connectRp350x();
        manager.getConfigurationManager().getDeviceCapabilities(handler);
        Map response = answered(1);
        assertEquals(Command.ReadCapabilities, response.get(Parameter.Command));
        assertEquals(reader.getSerialNumber(), response.get(Parameter.InterfaceDeviceSerialNumber));
    }

    @Test
    public void rp350xLoadsAidsAndKeys() {
        connectRp350x();
        ConfigurationManager config = manager.getConfigurationManager();
        config.clearAIDSList(handler);
        answered(1);
        // Each submit call follows its clear call, and the response counts 1 to 4 follow that
        // order.
        config.submitAIDList(new HashSet(Arrays.asList(new ApplicationIdentifier("A000000003", "1010", "008C", "3031", "00", "01"))), handler);
        answered(2);
        config.clearPublicKeys(handler);
        answered(3);
        config.submitPublicKey(new PublicKey("A000000003", "09", "9D912248DE0A4E39C1A7DDE3F6D2588992C1A409", "03"), handler);
        answered(4);
        // The reader stores each AID with its "1010" field appended.
        assertEquals(Arrays.asList("A0000000031010"), reader.getAids());
        assertEquals(1, reader.getKeyCount());
    }

    @Test
    public void rp350xReadsAChipCard() {
        connectRp350x();
        manager.getConfigurationManager().setAmountDOL(new ArrayList(Arrays.asList(Parameter.PAN, Parameter.ApplicationLabel)), handler);
        answered(1);
        Map start = ReaderTesting.emvStart();
        manager.getTransactionManager().sendCommand(start, handler);
        Map amount = answered(2);
        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, amount.get(Parameter.ResponseType));
        // The PAN as the reader reports it, with trailing F digits.
        assertEquals("4761739001010119FFFF", amount.get(Parameter.PAN));
        assertEquals("VISA CREDIT", amount.get(Parameter.ApplicationLabel));
    }

    @Test
    public void rp350xReadsAStripeCard() {
        // The card type is set before connecting, so the reader already presents a stripe card
        // when the swipe wait starts.
        reader.setCard(Rp750xReader.Card.STRIPE);
        connectRp350x();
        manager.getTransactionManager().waitForMagneticCardSwipe(handler);
        Map swipe = answered(1);
        assertEquals(CardType.MagneticStripe, swipe.get(Parameter.CardType));
        assertEquals("4761739001010119", swipe.get(Parameter.PAN));
    }

    @Test
    public void rp750xStillPluggedInConnectsAgainAfterRelease() {
        new Rp750xAudioJackStandIn().setApplication(reader::reply);
        manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
        manager.initialize(context, statusHandler);
        await(status, 1);
        manager.release();
        await(status, 2);
        manager.initialize(context, statusHandler);
        await(status, 3);
        assertEquals(Arrays.asList("connected", "disconnected", "connected"), status);
        manager.getConfigurationManager().getDeviceCapabilities(handler);
        // The reconnected reader still answers commands.
        assertEquals(reader.getSerialNumber(), answered(1).get(Parameter.InterfaceDeviceSerialNumber));
    }

    @Test
    public void rp100xReadsAStripeCardOverTheWakeToneLink() {
        // The true flag selects the wake-tone variant of the link that the RP100x reader uses.
        Rp750xAudioJackStandIn standIn = new Rp750xAudioJackStandIn(true);
        standIn.setApplication(new Rp100xReader()::reply);
        connect(DeviceType.RP100x, standIn);
        manager.getTransactionManager().waitForMagneticCardSwipe(handler);
        Map swipe = answered(1);
        assertEquals(CardType.MagneticStripe, swipe.get(Parameter.CardType));
        // This reader masks the middle digits with X and also reports name, KSN and an encrypted
        // track.
        assertEquals("4761XXXXXXXX0119", swipe.get(Parameter.PAN));
        assertEquals("CARDHOLDER/TEST", swipe.get(Parameter.CardHolderName));
        assertEquals("FFFF9876543210E00001", swipe.get(Parameter.KSN));
        assertTrue(((String) swipe.get(Parameter.PackedEncryptedTrack)).startsWith("$99$"));
    }

    /** RP170c: the contactless DOLs and AIDs, contactless reading on. */
    private void setUpRp170c() {
        // Four configuration steps, so later responses in a test continue at 5.
        Rp750xAudioJackStandIn standIn = new Rp750xAudioJackStandIn();
        standIn.setApplication(reader::reply);
        connect(DeviceType.RP170c, standIn);
        ConfigurationManager config = manager.getConfigurationManager();
        config.setContactlessResponseDOL(new ArrayList(Arrays.asList(Parameter.CryptogramInformationData)), handler);
        answered(1);
        config.setContactlessOnlineDOL(new ArrayList(Arrays.asList(Parameter.PAN, Parameter.ApplicationLabel,
                Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData, Parameter.KSN)), handler);
        answered(2);
        config.submitContactlessAIDList(new HashSet(Arrays.asList(new ApplicationIdentifier("A000000003", "1010", "008C", "3031", "00", "01"))), handler);
        answered(3);
        config.enableContactless(handler);
        answered(4);
    }

    @Test
    public void rp170cSetsUpContactless() {
        setUpRp170c();
        // The contactless AID is stored with its "1010" field appended.
        assertEquals(Arrays.asList("A0000000031010"), reader.getContactlessAids());
        assertTrue(reader.isContactlessEnabled());
        manager.getConfigurationManager().disableContactless(handler);
        // Disabling is the fifth response after the four setup steps.
        answered(5);
        assertFalse(reader.isContactlessEnabled());
    }

    @Test
    public void rp170cReadsATappedCard() {
        reader.setCard(Rp750xReader.Card.CONTACTLESS);
        setUpRp170c();
        Map start = ReaderTesting.emvStart();
        manager.getTransactionManager().sendCommand(start, handler);
        // The tap reply follows the four setup responses, so it is the fifth.
        Map tap = answered(5);
        assertEquals(ResponseType.CONTACTLESS_ONLINE_DOL, tap.get(Parameter.ResponseType));
        assertEquals(CardType.ContactlessEMV, tap.get(Parameter.CardType));
        assertEquals("4761739001010119", tap.get(Parameter.PAN));
        assertEquals("80", tap.get(Parameter.CryptogramInformationData));
        // The encrypted track from a contactless read starts "$77$", where the RP100x stripe read
        // gives "$99$".
        assertTrue(((String) tap.get(Parameter.PackedEncryptedTrack)).startsWith("$77$"));
    }
}
