/*
 * Tests the RP750x manager end to end over Bluetooth. powerOn wires a new Rp750xReader's reply
 * function into Rp750xReaderStandIn before the manager is obtained. connect then runs a search,
 * broadcasts of discovery, activation and initialize. The anonymous handler appends each response
 * map and progress message to shared lists, which send, ReaderTesting.await and the tests read by
 * index, so every test counts its responses in order. The tests cover capabilities, a whole EMV
 * contact transaction, and a firmware update along with the refusal of a non-UNS file, comparing
 * what the API returns with what the Rp750xReader recorded; release disconnects after any test
 * that connected.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.liu.comm.api.CRC16;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Rp750xReader;
import stubs.Rp750xReaderStandIn;

/** RP750x through the unified API, over Bluetooth to the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Rp750xReaderTest {

    /**
     * Application context from Robolectric, used for the search, initialize and the files
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds what the API sent it (AIDs, keys, display text, firmware) and its serial number, for
     * comparison with the API's replies.
     */
    private final Rp750xReader reader = new Rp750xReader();
    /**
     * Gets "connected" and then "disconnected" strings from ReaderTesting.recording; release
     * depends on the first.
     */
    private final List<Object> status = Collections.synchronizedList(new ArrayList<Object>());
    /**
     * Every response in order of arrival; tests address them by index, so an extra call shifts
     * every later index.
     */
    private final List<Map> responses = Collections.synchronizedList(new ArrayList<Map>());
    /**
     * Each entry is the message and its extra text joined by a space, e.g. "UpdatingFirmware 1/2".
     */
    private final List<String> progress = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Set anew in powerOn for each test.
     */
    private DeviceManager manager;

    /**
     * One handler serves all commands, so responses from different calls land in the same list.
     */
    private final DeviceResponseHandler handler = new DeviceResponseHandler() {
        public void onResponse(Map response) {
            responses.add(response);
        }

        public void onProgress(ProgressMessage msg, String extraInformation) {
            progress.add(msg + " " + extraInformation);
        }
    };

    @Before
    public void powerOn() throws Exception {
        // The reader is wired to answer before the manager exists, so the first search can find
        // it.
        Rp750xReaderStandIn standIn = new Rp750xReaderStandIn();
        standIn.setApplication(reader::reply);
        BluetoothManager.setCloseNoWaitAclDisconnectBroadcast(true);
        manager = RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
    }

    /**
     * Only a test that reached "connected" is released; it then waits for a second status, the
     * disconnect, before the next test starts.
     */
    @After
    public void release() {
        if (status.contains("connected")) {
            manager.release();
            await(status, 2);
        }
    }

    private final ReaderTesting time = new ReaderTesting();

    /**
     * Waits up to 20000 ms, failing with the list's content.
     */
    private void await(List<?> list, int size) {
        time.await(list, size, 20000);
    }

    /**
     * Sends one command and returns its response: n is taken before sending, so the wait ends on
     * this command's reply rather than an earlier one, and a code other than Success fails the
     * test with the whole map printed.
     */
    private Map send(Map command) {
        int n = responses.size();
        manager.getTransactionManager().sendCommand(command, handler);
        await(responses, n + 1);
        Map response = responses.get(n);
        assertEquals(response.toString(), ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    /** Search finds the reader, which is then opened over Bluetooth. */
    private void connect() {
        final List<Device> found = new ArrayList<Device>();
        manager.searchDevices(context, new SearchListener() {
            public void onDeviceDiscovered(Device device) {
                found.add(device);
            }

            public void onDiscoveryComplete() {
            }
        });
        // Lets the search start before the discovery broadcasts below arrive.
        time.idle(200);
        // Robolectric performs no real discovery, so the test broadcasts ACTION_DISCOVERY_STARTED
        // and then ACTION_FOUND for the reader's MAC, with a short pause between them.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Rp750xReaderStandIn.MAC);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        time.idle(50);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        await(found, 1);
        // The device identifier is its Bluetooth MAC address.
        assertEquals(Rp750xReaderStandIn.MAC, found.get(0).getIdentifier());

        // The found device is activated before initialize, so initialize opens that device.
        manager.getConfigurationManager().activateDevice(found.get(0));
        manager.initialize(context, ReaderTesting.recording(status));
        await(status, 1);
        assertEquals("connected", status.get(0));
    }

    /**
     * The capabilities reply must carry Command ReadCapabilities and the reader's serial number as
     * InterfaceDeviceSerialNumber.
     */
    @Test
    public void readsCapabilitiesOverBluetooth() {
        connect();
        manager.getConfigurationManager().getDeviceCapabilities(handler);
        await(responses, 1);
        assertEquals(Command.ReadCapabilities, responses.get(0).get(Parameter.Command));
        assertEquals(reader.getSerialNumber(), responses.get(0).get(Parameter.InterfaceDeviceSerialNumber));
    }

    /**
     * Responses by index: six configuration replies (0 to 5), start 6, display text 7, PIN 8,
     * transaction data 9, completion 10, stop 11 and reset 12, which is why the last wait is for
     * 13.
     */
    @Test
    public void emvTransactionStartToEnd() {
        connect();
        ConfigurationManager config = manager.getConfigurationManager();
        // Clearing first means the one AID submitted next is the only one on the reader.
        config.clearAIDSList(handler);
        await(responses, 1);
        // AID "A000000003" with extension "1010" must appear on the reader as the single AID
        // "A0000000031010".
        config.submitAIDList(new HashSet(Arrays.asList(new ApplicationIdentifier("A000000003", "1010", "008C", "3031", "00", "01"))), handler);
        await(responses, 2);
        config.submitPublicKey(new PublicKey("A000000003", "09", "9D912248DE0A4E39C1A7DDE3F6D2588992C1A409", "03"), handler);
        await(responses, 3);
        // The three DOLs set here decide which tags come back in the amount, online and response
        // replies asserted below.
        config.setAmountDOL(new ArrayList(Arrays.asList(Parameter.PAN, Parameter.ApplicationLabel,
                Parameter.ApplicationIdentifier, Parameter.InterfaceDeviceSerialNumber)), handler);
        await(responses, 4);
        config.setOnlineDOL(new ArrayList(Arrays.asList(Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData,
                Parameter.TerminalVerificationResults, Parameter.Track2EquivalentData, Parameter.OnlinePINBlock)), handler);
        await(responses, 5);
        config.setResponseDOL(new ArrayList(Arrays.asList(Parameter.CryptogramInformationData, Parameter.ApplicationTransactionCounter)), handler);
        await(responses, 6);
        for (Map response : responses) {
            assertEquals(response.toString(), ResponseCode.Success, response.get(Parameter.ResponseCode));
        }
        assertEquals(Arrays.asList("A0000000031010"), reader.getAids());
        assertEquals(1, reader.getKeyCount());

        Map start = ReaderTesting.emvStart();
        // Starts the sale built by ReaderTesting.emvStart; the reply is the amount DOL and holds
        // the four tags set in setAmountDOL.
        Map amount = send(start);
        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, amount.get(Parameter.ResponseType));
        // The PAN comes back padded with F to 20 hex digits.
        assertEquals("4761739001010119FFFF", amount.get(Parameter.PAN));
        assertEquals("VISA CREDIT", amount.get(Parameter.ApplicationLabel));
        assertEquals(reader.getSerialNumber(), amount.get(Parameter.InterfaceDeviceSerialNumber));

        // The text is given as hex, and the reader must show it as "ENTER PIN".
        config.getDisplayControl().writeText(1, 1, DisplayTextCharset.EMVL1, "454E5445522050494E", handler);
        await(responses, 8);
        assertEquals("ENTER PIN", reader.getDisplayText());
        // Passes "0119", the last four digits of the PAN returned above.
        config.getKeypadControl().promptPinTDESBlockWithEncryptedPAN(LanguageCode.ENGLISH, "00", "00010001", "0119", null, false, 12800, handler);
        await(responses, 9);
        String pinBlock = (String) responses.get(8).get(Parameter.EncryptedIsoPinBlock);
        // 16 hex digits make an 8-byte PIN block, which is kept to match against the online reply.
        assertEquals(16, pinBlock.length());

        Map data = new EnumMap(Parameter.class);
        data.put(Parameter.Command, Command.EMVTransactionData);
        data.put(Parameter.TerminalFloorLimit, "00000000");
        data.put(Parameter.ThresholdValue, "00000000");
        data.put(Parameter.TargetPercentage, "00");
        data.put(Parameter.Maximumtargetpercentage, "00");
        data.put(Parameter.TerminalActionCodeDefault, "0000000000");
        data.put(Parameter.TerminalActionCodeDenial, "0000000000");
        data.put(Parameter.TerminalActionCodeOnline, "0000000000");
        // With a zero floor limit, threshold and action codes, the reply is the online DOL.
        Map online = send(data);
        assertEquals(ResponseType.CONTACT_ONLINE_DOL, online.get(Parameter.ResponseType));
        // In EMV, a CID of 80 marks an ARQC, a request for online authorisation.
        assertEquals("80", online.get(Parameter.CryptogramInformationData));
        assertEquals("0000008000", online.get(Parameter.TerminalVerificationResults));
        // The PIN block from the prompt must come back unchanged in the online data.
        assertEquals(pinBlock, online.get(Parameter.OnlinePINBlock));
        assertEquals(16, ((String) online.get(Parameter.ApplicationCryptogram)).length());
        assertNotNull(online.get(Parameter.KSN));
        assertTrue(((String) online.get(Parameter.PackedEncryptedTrack)).startsWith("$77$"));

        Map complete = new EnumMap(Parameter.class);
        complete.put(Parameter.Command, Command.EMVCompleteTransaction);
        // Reports the online result and the authorisation response code "3030" back to the card.
        complete.put(Parameter.ResultofOnlineProcess, "01");
        complete.put(Parameter.AuthorizationResponseCode, "3030");
        Map result = send(complete);
        assertEquals(ResponseType.CONTACT_RESPONSE_DOL, result.get(Parameter.ResponseType));
        // In EMV, a CID of 40 marks a TC, the card's approval after the online result.
        assertEquals("40", result.get(Parameter.CryptogramInformationData));

        Map stop = new EnumMap(Parameter.class);
        stop.put(Parameter.Command, Command.EMVTransactionStop);
        // send already asserts Success for the stop.
        send(stop);
        config.resetDevice(handler);
        // The reset is the thirteenth response, at index 12.
        await(responses, 13);
        assertEquals(ResponseCode.Success, responses.get(12).get(Parameter.ResponseCode));
    }

    /** Writes a file of the app's own into its files directory. */
    private String file(String name, byte[] content) throws Exception {
        // Written under getFilesDir, with try-with-resources closing the stream before the path is
        // handed to updateFirmware.
        File path = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(content);
        }
        return path.getPath();
    }

    /** A UNS file of 6000 bytes: tag, CRC16 over byte 18 on, one sub-file "CTRL" version C 2.4.0. */
    private static byte[] unsFile() {
        // Bytes before 160 form the header and stay zero except where set below; from 160 on, each
        // byte is (i * 7) mod 256, so the content varies by position, e.g. byte 161 is 1127 mod
        // 256 = 103.
        byte[] file = new byte[6000];
        for (int i = 160; i < file.length; i++) {
            file[i] = (byte) (i * 7);
        }
        System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, file, 0, 9);
        file[18] = 1;
        // The sub-file starts at 160, and bytes 132 and 133 hold its length low byte first: 6000 -
        // 160 = 5840 = 0x16D0, stored as 0xD0 then 0x16.
        file[128] = (byte) 160;
        file[132] = (byte) (file.length - 160);
        file[133] = (byte) ((file.length - 160) >> 8);
        // The version text goes at offset 136 and the NUL-terminated sub-file name at 160,
        // overwriting the first generated bytes there.
        System.arraycopy("C 2.4.0".getBytes(StandardCharsets.US_ASCII), 0, file, 136, 7);
        System.arraycopy("CTRL\0".getBytes(StandardCharsets.US_ASCII), 0, file, 160, 5);
        // The CRC is computed after every other byte is set and stored low byte first at 16 and
        // 17; changing any byte from 18 on afterwards would invalidate it.
        short crc = new CRC16().getCrc(Arrays.copyOfRange(file, 18, file.length));
        file[16] = (byte) crc;
        file[17] = (byte) (crc >> 8);
        return file;
    }

    @Test
    public void updatesFirmwareWithProgressThenSuccess() throws Exception {
        connect();
        // Update mode is entered first, and its Success reply is response 0.
        manager.enableFirmwareUpdateMode(handler);
        await(responses, 1);
        assertEquals(ResponseCode.Success, responses.get(0).get(Parameter.ResponseCode));
        byte[] uns = unsFile();
        // Cleared so that progress.get(0) is the first update message, not one left over from
        // connecting.
        progress.clear();
        manager.updateFirmware(file("update.uns", uns), handler);
        await(responses, 2);
        assertEquals(responses.get(1).toString(), ResponseCode.Success, responses.get(1).get(Parameter.ResponseCode));
        assertEquals(Command.UpdateFirmware, responses.get(1).get(Parameter.Command));
        // The first progress message reports step 1 of 2.
        assertEquals("UpdatingFirmware 1/2", progress.get(0));
        // The reader must receive the file byte for byte, header included.
        assertTrue(Arrays.equals(uns, reader.getFirmware()));
    }

    @Test
    public void refusesAFileThatIsNotUns() throws Exception {
        connect();
        // 6000 zero bytes lack the UNS header, and here no update mode is entered beforehand.
        manager.updateFirmware(file("update.bin", new byte[6000]), handler);
        await(responses, 1);
        assertEquals(ResponseCode.Error, responses.get(0).get(Parameter.ResponseCode));
        assertEquals(ErrorCode.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE, responses.get(0).get(Parameter.ErrorCode));
        // The file is refused before any transfer, so the reader holds no firmware.
        assertEquals(null, reader.getFirmware());
    }
}
