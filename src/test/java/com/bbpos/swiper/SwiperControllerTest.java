/*
 * Runs the SwiperController singleton against a SwiperStandIn that the test plugs in, unplugs and
 * swipes. Every listener callback appends a short event name to events. The tests assert on that
 * sequence, on the controller state and on the decoded card map. They idle the main looper before
 * checking, so callbacks posted to it get delivered.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;
import com.bbpos.swiper.SwiperController.SwiperStateChangedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SwiperStandIn;

/** SwiperController against the swiper stand-in: device presence, swipe, KSN and version. */
@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {

    /**
     * Event names in arrival order; onError, onDecodeError, onGetKsnCompleted and onSwiperHere
     * append their argument after a space, as in "here true".
     */
    private final List<String> events = new ArrayList<String>();
    private HashMap<String, String> decoded;
    private SwiperStandIn swiper;
    private SwiperController controller;

    private final SwiperStateChangedListener listener = new SwiperStateChangedListener() {
        public void onWaitingForDevice() { events.add("waitingForDevice"); }
        public void onNoDeviceDetected() { events.add("noDevice"); }
        public void onError(String message) { events.add("error " + message); }
        public void onWaitingForCardSwipe() { events.add("waitingForSwipe"); }
        public void onCardSwipeDetected() { events.add("swipeDetected"); }
        public void onDecodeError(DecodeResult decodeResult) { events.add("decodeError " + decodeResult); }
        // Keeps the map from the last decode for the field checks.
        public void onDecodeCompleted(HashMap<String, String> decodedData) { decoded = decodedData; events.add("decoded"); }
        public void onGetKsnCompleted(String ksn) { events.add("ksn " + ksn); }
        public void onSwiperHere(boolean isHere) { events.add("here " + isHere); }
        public void onTimeout() { events.add("timeout"); }
        public void onInterrupted() { events.add("interrupted"); }
        public void onDevicePlugged() { events.add("plugged"); }
        public void onDeviceUnplugged() { events.add("unplugged"); }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The swiper answers with this KSN, firmware bytes 1, 2, 3 and 3700 mV of battery, the
        // values the tests expect back.
        swiper = new SwiperStandIn(context, CryptoUtil.toBytes("FFFF9876543210E00001"), new byte[] {1, 2, 3}, 3700);
        // The singleton is created in each setUp with this test's listener.
        SwiperController.createInstance(context, listener);
        controller = SwiperController.getInstance();
        controller.setSwipeTimeout(-1);
    }

    @After
    public void tearDown() {
        controller.deleteSwiper();
        swiper.unplug();
    }

    private void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 5 ms for up to 20 s, idling the main looper each round, and fails listing
        // the events seen so far.
        while (!events.contains(event)) {
            if (System.currentTimeMillis() > end) fail("no " + event + " in " + events);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void followsThePlugAndStopsOnRequest() throws InterruptedException {
        // With nothing plugged in, startSwiper reports waitingForDevice then noDevice, and the
        // controller stays idle.
        controller.startSwiper();
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
        assertEquals("[waitingForDevice, noDevice]", events.toString());

        // Turned on before plugging in, so the plug shows up as the third event, "plugged".
        controller.setDetectDeviceChange(true);
        swiper.plugIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isDevicePresent());
        assertEquals("plugged", events.get(2));

        controller.startSwiper();
        // With the device present the controller starts recording and waits for a swipe;
        // stopSwiper returns it to idle and reports interrupted.
        assertEquals(SwiperControllerState.STATE_RECORDING, controller.getSwiperControllerState());
        await("waitingForSwipe");
        controller.stopSwiper();
        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
        await("interrupted");

        swiper.unplug();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unplugged", events.get(events.size() - 1));
    }

    @Test
    public void swipeIsDecodedIntoTheCardMap() throws InterruptedException {
        swiper.plugIn();
        controller.startSwiper();
        await("waitingForSwipe");
        byte[] card = CardPacketParserTest.format10();
        // The swiper gets the card packet without its last byte, the CRC slot, which stays zero in
        // format10.
        swiper.swipe(java.util.Arrays.copyOf(card, card.length - 1));
        await("decoded");

        assertEquals(SwiperControllerState.STATE_IDLE, controller.getSwiperControllerState());
        // There is no noDevice event this time because the swiper was plugged in before
        // startSwiper; after decoding, the controller is idle again.
        assertEquals("[waitingForDevice, waitingForSwipe, swipeDetected, decoded]", events.toString());
        assertEquals("412345XXXXXX6789", decoded.get("maskedPAN"));
        assertEquals("2512", decoded.get("expiryDate"));
        assertEquals("FFFF9876543210E00001", decoded.get("ksn"));
        // encTrack is the hex of the 40 bytes from offset 45 of the packet.
        assertEquals(CryptoUtil.toHexString(card, 45, 40), decoded.get("encTrack"));
    }

    @Test
    public void swiperAnswersKsnVersionAndPresence() throws InterruptedException {
        swiper.plugIn();
        controller.getSwiperKsn();
        await("ksn FFFF9876543210E00001");
        // Firmware bytes 1, 2, 3 are joined with dots into "1.2.3".
        assertEquals("1.2.3", controller.getSwiperFirmwareVersion());
        controller.isSwiperHere();
        await("here true");
    }
}
