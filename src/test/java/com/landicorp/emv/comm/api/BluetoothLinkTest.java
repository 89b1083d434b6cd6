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
        org.robolectric.shadows.ShadowLog.stream = System.out;
        reader = new Rp750xReaderStandIn();
        BluetoothManager.setCloseNoWaitAclDisconnectBroadcast(true);
        manager = (BluetoothManager) CommunicationManagerBase.getInstance(
                CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH, RuntimeEnvironment.getApplication());
        assertEquals(0, manager.openDevice(Rp750xReaderStandIn.MAC, callback,
                CommunicationManagerBase.CommunicationMode.MODE_DUPLEX));
    }

    @After
    public void close() {
        manager.closeDevice();
        clock.interrupt();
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
        reader.setApplication(command -> new byte[] {(byte) 0x90, 0x00, command[0]});
        assertTrue(manager.isConnected());
        assertEquals(0, manager.exchangeData(list(new byte[] {0x11, 0x22}), 5000));
        assertEquals("sendOK", events.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00, 0x11}, (byte[]) events.poll(5, TimeUnit.SECONDS));
        manager.closeDevice();
        assertFalse(manager.isConnected());
        System.out.println(reader.frames());
    }
}
