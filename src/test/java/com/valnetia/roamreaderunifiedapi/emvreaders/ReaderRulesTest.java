/*
 * Checks the parsing and validation rules of the RP750x manager, reached as a LandiReader through
 * RoamReaderUnifiedAPI, without ever connecting to a reader. Two hex helpers build raw replies:
 * bytes turns hex into bytes and ascii turns text into hex. The replies go to parseResponse, with
 * a DOL list where needed, so each test traces a reply byte by byte to the map it yields.
 * Track1Data and Track2Data parsing, Parameter lookup by tag, and the refusal of commands that
 * lack a mandatory parameter are each tested on their own.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules reader responses and commands rest on: DOL/TLV parsing, tracks, tags, mandatory parameters. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    /**
     * Each call asks the API for the RP750x manager and casts it; no test initializes it.
     */
    private static LandiReader reader() {
        return (LandiReader) RoamReaderUnifiedAPI.getDeviceManager(DeviceType.RP750x);
    }

    /**
     * Reads two hex digits per byte, e.g. "0A" gives 10; an odd trailing digit is dropped because
     * length / 2 rounds down.
     */
    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Gives each character as two uppercase hex digits, e.g. "VISA" gives "56495341"; characters
     * above 0xFF would take more than two digits.
     */
    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    @Test
    public void dolResponseReadsFixedAndPrefixedValuesIntoTlv() {
        // The reply is cut into values in this DOL order.
        List dol = new ArrayList(Arrays.asList(Parameter.PAN, Parameter.ApplicationLabel, Parameter.ApplicationIdentifier,
                Parameter.PANSequenceNumber, Parameter.CVMOUTresult));
        // Laid out as a first byte 00, the PAN in 10 fixed bytes, the label in 16 bytes (4 of text
        // plus 12 zero), the AID with a two-byte length 0007, the sequence number FF, and the CVM
        // result with length 0003, making 84 hex digits in all.
        String reply = "00" + "4761739001010119FFFF" + ascii("VISA") + "000000000000000000000000"
                + "0007A0000000031010" + "FF" + "0003420300";

        Map map = reader().parseResponse(Command.EMVStartTransaction, dol, null, null, null, null, bytes(reply));

        assertEquals(ResponseType.CONTACT_AMOUNT_DOL, map.get(Parameter.ResponseType));
        assertEquals("4761739001010119FFFF", map.get(Parameter.PAN));
        // The zero padding is removed from the fixed-width label.
        assertEquals("VISA", map.get(Parameter.ApplicationLabel));
        assertEquals("A0000000031010", map.get(Parameter.ApplicationIdentifier));
        assertEquals("420300", map.get(Parameter.CVMOUTresult));
        // an all-F sequence number and proprietary items stay out of the TLV data
        assertEquals("5A0A4761739001010119FFFF" + "5004" + ascii("VISA") + "4F07A0000000031010", map.get(Parameter.EMVTLVData));

        // The first 70 hex digits end inside the AID: 2 + 20 + 32 = 54 digits reach its length
        // field, which leaves 16 digits, the length plus only 6 of its 7 bytes.
        Map cut = reader().parseResponse(Command.EMVStartTransaction, dol, null, null, null, null,
                bytes(reply.substring(0, 70)));
        assertEquals(ResponseCode.Error, cut.get(Parameter.ResponseCode));
        assertEquals(ErrorCode.InvalidCommandResponse, cut.get(Parameter.ErrorCode));
        // A cut reply yields an error and no partial TLV data.
        assertNull(cut.get(Parameter.EMVTLVData));
    }

    @Test
    public void applicationListAndSwipeReplies() {
        // A first byte of 01, then a count of 2 and two entries, each a length-prefixed AID, a
        // length-prefixed label (0B = 11 for "VISA CREDIT", 0D = 13 for "VISA ELECTRON") and one
        // further byte.
        String list = "01" + "02" + "07A0000000031010" + "0B" + ascii("VISA CREDIT") + "01"
                + "07A0000000032010" + "0D" + ascii("VISA ELECTRON") + "02";
        Map map = reader().parseResponse(Command.EMVStartTransaction, null, null, null, null, null, bytes(list));
        assertEquals(ResponseType.LIST_OF_AIDS, map.get(Parameter.ResponseType));
        List aids = (List) map.get(Parameter.ListOfApplicationIdentifiers);
        assertEquals(2, aids.size());
        // The text form of each AID entry has the label as its second comma-separated field.
        assertEquals("VISA ELECTRON", aids.get(1).toString().split(",")[1]);

        // Track 1 is 55 characters, so its length field is 0037; track 2 is 36, giving 0024.
        String track1 = ascii("%B4761739001010119^CARDHOLDER/TEST^3012201000000000000?");
        String track2 = ascii(";4761739001010119=30122010000000000?");
        // A first byte of 02, then for each track its number, two zero bytes and a two-byte
        // length; after that come tag DF8225 with 0x14 = 20 bytes and DF8226 with 8 bytes.
        String swipe = "02" + "01" + "0000" + String.format("%04X", track1.length() / 2) + track1
                + "02" + "0000" + String.format("%04X", track2.length() / 2) + track2
                + "DF8225" + "14" + ascii("FFFF9876543210E00001") + "DF8226" + "08" + "0102030405060708";
        map = reader().parseResponse(Command.EMVStartTransaction, null, null, null, null, null, bytes(swipe));
        assertEquals(CardType.MagneticStripe, map.get(Parameter.CardType));
        // The PAN, name and expiry come from track 1, the expiry being the first four digits after
        // the separator, 3012.
        assertEquals("4761739001010119", map.get(Parameter.PAN));
        assertEquals("0119", map.get(Parameter.Last4PANDigits));
        assertEquals("CARDHOLDER/TEST", map.get(Parameter.CardHolderName));
        assertEquals("3012", map.get(Parameter.CardExpDate));
        // The KSN is sent as ASCII and returned as its text, while the encrypted track stays as
        // hex.
        assertEquals("FFFF9876543210E00001", map.get(Parameter.KSN));
        assertEquals("0102030405060708", map.get(Parameter.EncryptedTrack));
    }

    @Test
    public void trackParsing() {
        // Track data is passed as ASCII hex, the same form the swipe reply above carries.
        Track2Data track2 = Track2Data.parse(ascii(";4761739001010119=30122010000000000?"));
        assertEquals("4761739001010119", track2.getAccountNumber());
        assertEquals("3012", track2.getExpirationDate());
        assertEquals("0119", track2.getLastFourDigits());
        // Empty input gives null rather than an object.
        assertNull(Track2Data.parse(""));

        // The name field ends with a space, which parsing trims.
        Track1Data track1 = Track1Data.parse(ascii("%B5413330089010442^MASTER/TEST ^2512101000000?"));
        assertEquals("5413330089010442", track1.getAccountNumber());
        assertEquals("MASTER/TEST", track1.getCardHolderName());
        assertEquals("2512", track1.getExpirationDate());
        // not a format B track: no data, so track 2 is used instead
        assertNull(Track1Data.parse(ascii(";5413330089010442=2512?")));
        assertNull(Track1Data.parse(null));
    }

    @Test
    public void parameterLookupByTag() {
        // Tags are looked up as long values, including the three-byte DF8225.
        assertSame(Parameter.ApplicationIdentifier, Parameter.getEnum(0x4FL));
        assertSame(Parameter.InterfaceDeviceSerialNumber, Parameter.getEnum(0x9F1EL));
        assertSame(Parameter.KSN, Parameter.getEnum(0xDF8225L));
        // getTagString gives the tag in uppercase hex.
        assertEquals("8C", Parameter.getEnum(0x8CL).getTagString());
        // Both a tag with no Parameter and zero give null.
        assertNull(Parameter.getEnum(0x1234L));
        assertNull(Parameter.getEnum(0L));
    }

    @Test
    public void commandsMissingAMandatoryParameterAreRefused() {
        // Replies are read without any wait, so both refusals must be delivered before sendCommand
        // returns, and the manager is never initialized.
        final List<Map> replies = new ArrayList<>();
        DeviceResponseHandler handler = new DeviceResponseHandler() {
            public void onResponse(Map response) {
                replies.add(response);
            }

            public void onProgress(ProgressMessage msg, String extraInformation) {
            }
        };
        Map command = new EnumMap(Parameter.class);
        command.put(Parameter.Command, Command.EMVCompleteTransaction);
        // EMVCompleteTransaction is sent without its ResultofOnlineProcess.
        reader().sendCommand(command, handler);

        Map noCommand = new EnumMap(Parameter.class);
        noCommand.put(Parameter.ResultofOnlineProcess, "01");
        // A map with a parameter but no Command.
        reader().sendCommand(noCommand, handler);

        assertEquals(2, replies.size());
        assertEquals(ErrorCode.MISSING_MANDATORY_PARAMETERS, replies.get(0).get(Parameter.ErrorCode));
        assertEquals(Command.EMVCompleteTransaction, replies.get(0).get(Parameter.Command));
        // ErrorDetails names the missing parameter, and the text is matched exactly as the API
        // writes it.
        assertEquals("Missing mandatory paramerter ResultofOnlineProcess", replies.get(0).get(Parameter.ErrorDetails));
        assertEquals("Missing mandatory paramerter Command", replies.get(1).get(Parameter.ErrorDetails));
    }
}
