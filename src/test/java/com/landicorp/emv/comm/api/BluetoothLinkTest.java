/*
 * Opens BluetoothManager in duplex mode to an Rp750xReaderStandIn and checks its framed link:
 * exchanges, frame numbering and acknowledgment, resends after a NAK or a lost ack, and
 * cancelling. Callbacks push onto the blocking events queue, as strings for events and as the
 * reply bytes themselves for onReceive. Tests poll the queue with a 5 s limit. reader.frames()
 * holds each frame the reader got as hex, and dataNumber and the frame checks read it.
 */
package com.landicorp.emv.comm.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.Rp750xReaderStandIn;

/** The Bluetooth link of BluetoothManager, opened in duplex mode to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {

    /**
     * Holds strings such as "sendOK" or "error 8", and byte arrays for received data.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    private Rp750xReaderStandIn reader;
    private BluetoothManager manager;

    private final CommunicationCallBack callback = new CommunicationCallBack() {
        public void onSendOK() {
            events.add("sendOK");
        }

        public void onProgress(byte[] data) {
            events.add("progress");
        }

        public void onReceive(byte[] data) {
            events.add(data);
        }

        public void onTimeout() {
            events.add("timeout");
        }

        public void onError(int code, String msg) {
            events.add("error " + code);
        }
    };

    /** Robolectric's clock stands still; the code's timed waits (ConditionVariable.block) need it to run. */
    private final Thread clock = new Thread(() -> {
        // Every 5 ms of real time moves the shadow clock 5 ms, so timed waits in the code end
        // about when they would on a device.
        try {
            while (true) {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            }
        } catch (InterruptedException e) {
            // test over
        }
    });

    @Before
    public void open() throws Exception {
        clock.setDaemon(true);
        clock.start();
        reader = new Rp750xReaderStandIn();
        BluetoothManager.setCloseNoWaitAclDisconnectBroadcast(true);
        manager = (BluetoothManager) CommunicationManagerBase.getInstance(
                CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        // openDevice returns 0 here, as exchangeData and cancelExchange do below.
        assertEquals(0, manager.openDevice(Rp750xReaderStandIn.MAC, callback,
                CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
    }

    @After
    public void close() {
        manager.closeDevice();
        clock.interrupt();
    }

    /** onSendOK and onReceive come on threads of their own, so either may come first. */
    private void assertSentAndReceived(byte[] reply) throws InterruptedException {
        Object first = events.poll(5, TimeUnit.SECONDS);
        Object second = events.poll(5, TimeUnit.SECONDS);
        // Whichever of the two polled items is the byte array is the reply; the other must be
        // "sendOK".
        assertEquals("sendOK", first instanceof byte[] ? second : first);
        assertArrayEquals(reply, (byte[]) (first instanceof byte[] ? first : second));
    }

    private static List<Byte> list(byte[] bytes) {
        List<Byte> list = new ArrayList<Byte>();
        for (byte b : bytes) {
            list.add(b);
        }
        return list;
    }

    @Test
    public void opensExchangesAndCloses() throws Exception {
        // The reader answers each command with 90 00 followed by the command's first byte.
        reader.setApplication(command -> new byte[] {(byte) 0x90, 0x00, command[0]});
        assertTrue(manager.isConnected());
        assertEquals(0, manager.exchangeData(list(new byte[] {0x11, 0x22}), 5000));
        assertSentAndReceived(new byte[] {(byte) 0x90, 0x00, 0x11});
        manager.closeDevice();
        assertFalse(manager.isConnected());
        // The first frame the reader got starts with 0250.
        assertTrue(reader.frames().get(0).startsWith("0250"));
    }

    /** Number (hex) of the idx-th data frame the reader got. */
    private String dataNumber(int idx) {
        List<String> data = new ArrayList<String>();
        for (String frame : reader.frames()) {
            // Data frames start with 0244, and the next four hex digits are their 16-bit number.
            if (frame.startsWith("0244")) {
                data.add(frame.substring(4, 8));
            }
        }
        return data.get(idx);
    }

    @Test
    public void framesAreNumberedAndAcknowledgedOnePastTheirNumber() throws Exception {
        for (int i = 0; i < 2; i++) {
            assertEquals(0, manager.exchangeData(list(new byte[] {(byte) i}), 5000));
            assertSentAndReceived(new byte[] {(byte) i});
        }
        // Numbers step by 8 per data frame and wrap at 16 bits; e.g. 0xFFFC is followed by 0x0004.
        assertEquals((Integer.parseInt(dataNumber(0), 16) + 8) & 0xFFFF, Integer.parseInt(dataNumber(1), 16));
        // Waits up to about 3 s for both acknowledgments from the host.
        for (int i = 0; i < 300 && reader.hostAcks().size() < 2; i++) {
            Thread.sleep(10); // the pipe under the shadow socket wakes its reader within 1 s
        }
        int reply = reader.replies().get(0);
        // The host acks each reply with its number plus one; with a first reply numbered 0x0010,
        // the acks are 0x0011 and 0x0019.
        assertEquals(List.of(reply + 1, ((reply + 8) & 0xFFFF) + 1), reader.hostAcks());
    }

    @Test
    public void nakGetsTheFrameResentAndTheFourthNakReachesTheErrorCallback() throws Exception {
        // After one NAK the frame is sent again under the same number, and the exchange still
        // succeeds.
        reader.nak(1);
        assertEquals(0, manager.exchangeData(list(new byte[] {0x01}), 5000));
        assertSentAndReceived(new byte[] {0x01});
        assertEquals(dataNumber(0), dataNumber(1));

        // After four NAKs in a row exchangeData still returns 0, and the failure comes later
        // through onError with code 8.
        reader.nak(4);
        assertEquals(0, manager.exchangeData(list(new byte[] {0x02}), 5000));
        assertEquals("error 8", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void lostAckGetsTheFrameResent() throws Exception {
        // A dropped ack also makes the host send the frame again under the same number.
        reader.dropAcks(1);
        assertEquals(0, manager.exchangeData(list(new byte[] {0x03}), 5000));
        assertSentAndReceived(new byte[] {0x03});
        assertEquals(dataNumber(0), dataNumber(1));
    }

    @Test
    public void cancelWhileWaitingForTheReply() throws Exception {
        // The reader never replies, so only sendOK comes; cancelling then reports code 12 through
        // onError, and a new exchange is accepted afterwards.
        reader.setApplication(command -> null);
        assertEquals(0, manager.exchangeData(list(new byte[] {0x04}), 5000));
        assertEquals("sendOK", events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, manager.cancelExchange());
        assertEquals("error 12", events.poll(5, TimeUnit.SECONDS));
        assertEquals(0, manager.exchangeData(list(new byte[] {0x05}), 5000));
    }
}
