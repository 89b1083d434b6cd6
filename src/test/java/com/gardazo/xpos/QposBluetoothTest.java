/*
 * Connects QPOSService over a Robolectric shadow Bluetooth socket to a QposTerminalStandIn and
 * asks it for its POS ID. The listener is a dynamic proxy that records every callback by name in
 * calls. await polls that map while idling the main looper. The second test checks that, once the
 * stored address of the VPosBluetooth_VER2 singleton and the shadow devices are cleared, a second
 * connection runs the same exchange.
 */
package com.gardazo.xpos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.QposTerminalStandIn;

/** QPOSService over VPosBluetooth_VER2 and the IBridge adapter, to the terminal stand-in on a shadow socket. */
@RunWith(RobolectricTestRunner.class)
public class QposBluetoothTest {

    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Method name to its arguments; concurrent because callbacks can arrive from other threads,
     * and a later call with the same name replaces the earlier one.
     */
    private final Map<String, Object[]> calls = new ConcurrentHashMap<String, Object[]>();
    private QposTerminalStandIn terminal;

    @After
    public void tearDown() {
        // The VPosBluetooth_VER2 singleton outlives the test, so its address is cleared for the
        // next one.
        VPosBluetooth_VER2.getInstance().setAddress("");
    }

    @Test
    public void posIdIsAskedOverBluetoothAndReturnedParsed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled adapter are set up before connecting.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Hashtable posId = connectAndAskPosId(app);

        assertEquals("0102030405060708", posId.get("posId"));
        assertEquals("A1B2C3D4", posId.get("psamId"));
        assertEquals("MERCHANT01", posId.get("merchantId"));
        assertEquals("VND", posId.get("vendorCode"));
        assertEquals(null, calls.get("onError"));
    }

    @Test
    public void posIdIsReturnedAgainAfterTheAddressIsCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals("0102030405060708", connectAndAskPosId(app).get("posId"));

        VPosBluetooth_VER2.getInstance().setAddress("");
        // Shadow devices and old callbacks are cleared too, so the second run starts from nothing
        // and await cannot match a callback left from the first run.
        ShadowBluetoothDevice.reset();
        calls.clear();
        assertEquals("0102030405060708", connectAndAskPosId(app).get("posId"));
    }

    private Hashtable connectAndAskPosId(Application app) throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The terminal serves the socket for that address and answers with this PSAM ID, POS ID,
        // merchant ID and vendor code, the values checked in the returned table.
        terminal = new QposTerminalStandIn(socket, ByteUtils.hexToBytes("A1B2C3D4"),
                ByteUtils.hexToBytes("0102030405060708"), "MERCHANT01", "VND");
        terminal.start();
        QPOSService service = new QPOSService(app, ADDRESS);
        service.listener = (QPOSService.QPOSServiceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {QPOSService.QPOSServiceListener.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.put(method.getName(), args == null ? new Object[0] : args);
                        return null;
                    }
                });
        // The test waits for onRequestQposConnected before asking for the POS ID.
        service.runCommand(30011);
        await("onRequestQposConnected");
        // The POS ID request runs on a thread of its own, leaving the test thread free to idle the
        // main looper in await.
        new Thread(new BusinessModeTask(service, BusinessMode.BusinessMode_GET_POS_ID)).start();
        return (Hashtable) await("onQposIdResult")[0];
    }

    private Object[] await(String callback) throws InterruptedException {
        // 400 rounds of 50 ms, about 20 s; returns the arguments of the callback as soon as it is
        // recorded.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.containsKey(callback)) return calls.get(callback);
            Thread.sleep(50);
        }
        fail("no " + callback + "; got " + calls.keySet());
        return null;
    }
}
