/*
 * Builds hex command strings for a card reader driven through the Landi communication library,
 * sends them, and turns its binary replies into EnumMaps keyed by Parameter. The commands cover
 * AID and public-key lists, DOL setup, EMV transaction steps, session keys, power timers and
 * magnetic-stripe reads. Each device command goes to a new EmvCommandSender session, with a
 * LandiCommandHandler wrapping the caller's DeviceResponseHandler. The parse methods
 * (parseResponse, the capability, version and statistics parsers) read the expected-DOL lists that
 * the setExpected*DOL methods store, so those lists must be set before the matching transaction
 * reply is parsed. Cached capabilities and version maps let requests be answered without any
 * device traffic until a status change clears them. lastInteractionNanos decides whether each
 * session sets up the connection again, and results reach callers on the main looper when the API
 * is configured for that.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.landicorp.emv.comm.api.AudioJackManager;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.CommunicationMode;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.BaseDeviceManager;
import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo.Builder;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class LandiReader extends BaseDeviceManager implements ConfigurationManager, TransactionManager
{
    /**
     * Tag passed to LogUtils for most messages written here.
     */
    static final String LOG_TAG = LandiReader.class.getSimpleName();
    /**
     * Timeout handed to every EmvCommandSender this class creates; setCommandTimeout replaces the
     * default of 10.
     */
    protected int mTimeout = 10;
    /**
     * isReady reports true only while this equals OPEN_DEVICE_SUCCESS; it starts out as a failure.
     */
    protected OpenDeviceResult deviceStatus = OpenDeviceResult.OPEN_DEVICE_FAILED;
    /**
     * Set by activateDevice and read by getActivatedDeviceIdentifier, which passes its identifier
     * to openDevice.
     */
    private Device device;
    /**
     * activateDevice sets this to the audio jack channel only for AudioJack devices and to
     * Bluetooth for every other connection type.
     */
    protected DeviceCommunicationChannel commChannel = DeviceCommunicationChannel.AUDIOJACK;
    protected HeadsetPlugReceiver mHeadsetPlugStateReceiver = new HeadsetPlugReceiver(this);
    protected boolean isRegisteredForHeadsetPlugStateUpdates;
    boolean isHeadsetPluggedIn;
    /**
     * Replaced by each registerDeviceStatusHandler call.
     */
    protected DeviceStatusHandler currentDeviceStatusHandler;
    /**
     * The open communication manager. openCommunicationDevice returns -1 and cancelWaitingCommand
     * does nothing while it is null; closeCommManager and closeAudioResource set it back to null.
     */
    protected CommunicationManagerBase mCommManager;
    protected Context context;
    /**
     * Passed as the connection callback to every openDevice call.
     */
    protected ReaderConnectionHandler connectionHandler = new ReaderConnectionHandler(this);
    protected boolean isInitialized;
    /**
     * Guards cancelWaitingCommand; EMVStartTransaction and waitForMagneticCardSwipe set it before
     * their command is sent.
     */
    protected boolean canCallCancelWait;
    /**
     * Reused while it has not finished, so at most one open task started from here runs at a time.
     */
    private OpenDeviceTask openDeviceTask;
    private CloseDeviceTask closeDeviceTask;
    /**
     * System.nanoTime of the last successful interaction, or -1 if none has been recorded, which
     * forces shouldSetupConnection to return true.
     */
    private long lastInteractionNanos = -1L;
    boolean stateFlag;
    /**
     * Set by the three-argument initialize and cleared by release; while non-null,
     * openCommunicationDevice passes its params to openDevice.
     */
    protected CalibrationParameters calibrationParams;
    /**
     * Expected tag lists for contact replies; parseResponse receives them as arguments and
     * parseDolResponse reads reply fields in exactly this order.
     */
    protected List amountDOL;
    protected List onlineDOL;
    protected List responseDOL;
    /**
     * Neither contactless list is assigned by the setExpectedContactless methods here, which are
     * empty.
     */
    protected List contactlessOnlineDOL;
    protected List contactlessResponseDOL;
    /**
     * AIDs still to be sent by submitNextContactlessAidBatch; takeNextAidBatch removes them from
     * the front.
     */
    List pendingContactlessAids;
    /**
     * Cleared when a transaction starts and on release.
     */
    KeyValuePair encryptedCardData;
    /**
     * When non-null, readVersion and getDeviceCapabilities answer from these maps; release and
     * every device-status post set them to null.
     */
    EnumMap cachedVersionInfo;
    EnumMap cachedCapabilities;

    /**
     * Frames a contact or contactless AID list as header, two-byte byte length, payload and a
     * trailing "00". The payload is a one-byte AID count followed by each AID's formatted string.
     * Example: two AIDs whose formatted strings total 20 hex characters give a 22-character
     * payload, which is 11 bytes, so a contact list becomes "FF810000" + "000B" + payload + "00".
     */
    private static String buildSubmitAidsCommand(CardType cardtype, List list)
    {
        StringBuilder stringbuilder = new StringBuilder();
        StringBuilder aidData = new StringBuilder();
        stringbuilder.append("FF8100");
        // The fourth header byte selects the list: "02" for contactless AIDs and "00" for every
        // other card type.
        if (cardtype == CardType.ContactlessEMV)
        {
            stringbuilder.append("02");
        } else
        {
            stringbuilder.append("00");
        }
        int count = list.size();
        aidData.append(String.format("%02X", new Object[] {
            Integer.valueOf(count)
        }));
        // Appends the formatted AIDs in the list's iteration order; the loop body is empty because
        // the append sits in the update clause.
        for (Iterator iterator = list.iterator(); iterator.hasNext(); aidData.append(((ApplicationIdentifier)iterator.next()).getFormattedString())) { }
        // The length counts payload bytes (hex characters / 2), including the count byte.
        stringbuilder.append(String.format("%04X", new Object[] {
            Integer.valueOf(aidData.length() / 2)
        }));
        stringbuilder.append(aidData);
        stringbuilder.append("00");
        return stringbuilder.toString();
    }

    /**
     * Uses the same framing as the AID command: the header (FF810200 submits, FF810300 revokes),
     * two-byte byte length of the formatted key, the key, then "00".
     */
    private static String buildPublicKeyCommand(String header, PublicKey publickey)
    {
        StringBuilder stringbuilder = new StringBuilder();
        String formatted = publickey.getFormattedString();
        stringbuilder.append(header);
        // Key length in bytes as four hex digits; a key formatted as 20 hex characters gives
        // "000A".
        stringbuilder.append(String.format("%04X", new Object[] {
            Integer.valueOf(formatted.length() / 2)
        }));
        stringbuilder.append(formatted);
        stringbuilder.append("00");
        return stringbuilder.toString();
    }

    /**
     * Builds an EMV start, data or complete command. The TLV payload follows the parameter order
     * from CommandRules.getRules for the command, not the map's order, and leaves out the Command
     * entry and any parameter absent from the map. Each entry is the tag string, a length and the
     * value's hex text. Commands other than those three return null after the payload has already
     * been built.
     */
    private static String buildTransactionCommand(Map map)
    {
        StringBuilder stringbuilder = new StringBuilder();
        StringBuilder tlvData = new StringBuilder();
        Command command = (Command)map.get(Parameter.Command);
        Iterator iterator = CommandRules.getRules(command).iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            ParameterRule parameterrule = (ParameterRule)iterator.next();
            Parameter parameter = parameterrule.getParameter();
            Object value = map.get(parameter);
            if (parameter != null && parameter != Parameter.Command && value != null)
            {
                tlvData.append(parameter.getTagString());
                // The length is the value's hex string length / 2, so values must already be hex
                // text; "000000001000" gives 6 and is written as "06".
                int length = value.toString().length() / 2;
                // Lengths above 255 switch to four hex digits; a 300-byte value is written as
                // "012C".
                if (length > 255)
                {
                    tlvData.append(String.format("%04X", new Object[] {
                        Integer.valueOf(length)
                    }));
                } else
                {
                    tlvData.append(String.format("%02X", new Object[] {
                        Integer.valueOf(length)
                    }));
                }
                tlvData.append(value);
            }
        } while (true);
        switch (command)
        {
        case EMVStartTransaction:
            stringbuilder.append("FF811000");
            break;

        case EMVTransactionData:
            stringbuilder.append("FF811300");
            break;

        case EMVCompleteTransaction:
            stringbuilder.append("FF811500");
            break;

        default:
            return null;
        }
        // Total payload length in bytes; an empty payload gives "0000".
        stringbuilder.append(String.format("%04X", new Object[] {
            Integer.valueOf(tlvData.length() / 2)
        }));
        stringbuilder.append(tlvData);
        stringbuilder.append("00");
        // Logs the command name and the whole command string.
        LogUtils.write(LOG_TAG, (new StringBuilder("getTransactionCommand::")).append(command.toString()).append("::").append(stringbuilder.toString()).toString());
        return stringbuilder.toString();
    }

    /**
     * Builds the stop command: header "FF811600" followed by the same TLV layout that
     * buildTransactionCommand uses, but the length switches to four hex digits above 127 instead
     * of 255. Example: a 200-byte value gets the length "00C8", a 100-byte value gets "64".
     */
    private static String buildTransactionStopCommand(Map map)
    {
        StringBuilder stringbuilder = new StringBuilder();
        StringBuilder tlvData = new StringBuilder();
        Command command = (Command)map.get(Parameter.Command);
        stringbuilder.append("FF811600");
        Iterator iterator = CommandRules.getRules(command).iterator();
        do
        {
            if (!iterator.hasNext())
            {
                break;
            }
            ParameterRule parameterrule = (ParameterRule)iterator.next();
            Parameter parameter = parameterrule.getParameter();
            Object value = map.get(parameter);
            if (parameter != null && parameter != Parameter.Command && value != null)
            {
                tlvData.append(parameter.getTagString());
                int length = value.toString().length() / 2;
                if (length > 127)
                {
                    tlvData.append(String.format("%04X", new Object[] {
                        Integer.valueOf(length)
                    }));
                } else
                {
                    tlvData.append(String.format("%02X", new Object[] {
                        Integer.valueOf(length)
                    }));
                }
                tlvData.append(value);
            }
        } while (true);
        stringbuilder.append(String.format("%04X", new Object[] {
            Integer.valueOf(tlvData.length() / 2)
        }));
        // With no parameters present the command is just "FF811600" + "0000" + "00".
        if (tlvData.length() > 0)
        {
            stringbuilder.append(tlvData);
        }
        stringbuilder.append("00");
        LogUtils.write(LOG_TAG, (new StringBuilder("getTransactionStopCommand::")).append(stringbuilder.toString()).toString());
        return stringbuilder.toString();
    }

    // Parses one track block starting at offset and returns the offset of the next block
    private static int parseTrackData(byte data[], int offset, EnumMap enummap)
    {
        // Block layout: one track id byte, two status bytes that must both be zero, a two-byte
        // big-endian length, then the track bytes.
        int index = offset;
        try
        {
            byte trackId = data[index];
            index++;
            boolean valid = data[index] == 0 && data[index + 1] == 0;
            index += 2;
            // Big-endian length; the bytes 0x01 0x02 give 256 + 2 = 258. Masking with 0xff keeps
            // bytes of 0x80 and above from turning negative.
            int length = 256 * (data[index] & 0xff) + (data[index + 1] & 0xff);
            index += 2;
            // A track is stored only if its status is clear, its length is above zero and all its
            // bytes lie inside the array.
            if (valid && length > 0 && length + index <= data.length)
            {
                byte track[] = new byte[length];
                for (int i = 0; i < length; i++)
                {
                    track[i] = data[index + i];
                }
                switch (trackId)
                {
                case 1: // '\001'
                    enummap.put(Parameter.Track1Data, LandiCommandHandler.bytesToHex(track));
                    break;

                case 2: // '\002'
                    enummap.put(Parameter.Track2Data, LandiCommandHandler.bytesToHex(track));
                    break;

                case 3: // '\003'
                    enummap.put(Parameter.Track3Data, LandiCommandHandler.bytesToHex(track));
                    break;

                case 4: // '\004'
                    enummap.put(Parameter.VirtualTrackData, LandiCommandHandler.bytesToHex(track));
                    break;

                // An id outside 1 to 4 with valid data ends the caller's loop by moving the index
                // to the end of the array.
                default:
                    index = data.length;
                    break;
                }
                index += length;
            } else
            if (trackId <= 0 || trackId > 4)
            {
                // A block whose status or length is unusable is skipped past its five header bytes
                // when its id is 1 to 4; any other id ends parsing. Ids above 127 are negative
                // bytes and also end it.
                index = data.length;
            }
        }
        catch (Exception exception)
        {
            LogUtils.write("Exception", exception.getMessage());
            // Running off the end while reading a header lands here and also ends the caller's
            // loop.
            index = data.length;
        }
        return index;
    }

    /**
     * Parses a magnetic-stripe reply. Index 1 skips the reply-type byte, the loop walks track
     * blocks until parseTrackData returns an index at or past the end, and then the whole array is
     * searched separately for the three-byte marker that starts the encrypted section. Any
     * exception keeps the fields parsed so far and adds ResponseCode.Error.
     */
    private EnumMap parseMagneticCardData(byte data[])
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        int index = 1;
        try
        {
            int length = data.length;
            for (; index < length; index = parseTrackData(data, index, enummap)) { }
            int tagIndex = indexOfSequence(data, new byte[] {
                -33, -126, 37
            });
            if (-1 != tagIndex)
            {
                // After the marker comes a one-byte KSN length and the KSN bytes; only the first
                // 20 characters of their UTF-8 text are kept, and a shorter KSN throws and ends in
                // the error branch.
                int position = tagIndex + 3;
                byte ksnLength = data[position];
                position++;
                byte ksn[] = new byte[ksnLength];
                System.arraycopy(data, position, ksn, 0, ksnLength);
                enummap.put(Parameter.KSN, new String(ksn, "UTF-8").substring(0, 20));
                position += ksnLength;
                // Three bytes between the KSN and the encrypted track length are skipped.
                position += 3;
                int trackLength = data[position++];
                // A length byte with its top bit set gives, in its low seven bits, the number of
                // length bytes that follow. 0x40 means 64 track bytes, while 0x82 means the next
                // two bytes hold the length.
                if ((trackLength & 0x80) > 0)
                {
                    int lengthBytesCount = 0x7f & trackLength;
                    byte lengthBytes[] = new byte[lengthBytesCount];
                    System.arraycopy(data, position, lengthBytes, 0, lengthBytesCount);
                    trackLength = HexUtils.byteArrayToInt(lengthBytes);
                    position += lengthBytesCount;
                }
                byte encryptedTrack[] = new byte[trackLength];
                System.arraycopy(data, position, encryptedTrack, 0, trackLength);
                enummap.put(Parameter.EncryptedTrack, LandiCommandHandler.bytesToHex(encryptedTrack));
            }
            // The card type is set even when the encrypted section is missing;
            // fillCardFieldsFromTracks then derives PAN and related fields from whatever track
            // text was stored.
            enummap.put(Parameter.CardType, CardType.MagneticStripe);
            fillCardFieldsFromTracks(enummap);
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
            enummap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return enummap;
    }

    // Returns the index of the first three bytes of pattern in data, or -1
    private static int indexOfSequence(byte data[], byte pattern[])
    {
        // Arrays shorter than three bytes skip the loop and return -1. Only the first three bytes
        // of pattern are compared, so a longer pattern is matched only on its prefix.
        for (int i = 0; i < (data.length - 3) + 1; i++)
        {
            boolean found = true;
            for (int j = 0; j < 3; j++)
            {
                if (data[i + j] != pattern[j])
                {
                    found = false;
                    break;
                }
            }
            if (found)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses a plain track-read reply. data[0] must be 0; otherwise the map gets TRACK_READ_ERROR.
     * Track 1 follows with a two-byte big-endian length, and each later track is read only while
     * the next byte exists and is 0, which ends the chain at the first non-zero status or at the
     * end of data. FormatID and CardType are set in both branches.
     */
    protected EnumMap parseReadMagneticCardDataCommandResponse(byte data[])
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        try
        {
            int length = data.length;
            if (data[0] == 0)
            {
                int track1Length = 256 * (data[1] & 0xff) + (data[2] & 0xff);
                byte track1[] = new byte[track1Length];
                for (int i = 0; i < track1Length; i++)
                {
                    // Track 1 bytes are shifted up by 32 before hex encoding; the raw bytes 0x21
                    // 0x22 are stored as "4142".
                    track1[i] = (byte)(data[i + 3] + 32);
                }
                enummap.put(Parameter.Track1Data, LandiCommandHandler.bytesToHex(track1));
                int index = track1Length + 3;
                if (index < length && data[index] == 0)
                {
                    index++;
                    int track2Length = 256 * (data[index] & 0xff) + (data[index + 1] & 0xff);
                    index += 2;
                    byte track2[] = new byte[track2Length];
                    for (int i = 0; i < track2Length; i++)
                    {
                        // Track 2 and track 3 bytes are shifted up by 48 instead; the virtual
                        // track below is copied unshifted.
                        track2[i] = (byte)(data[index + i] + 48);
                    }
                    enummap.put(Parameter.Track2Data, LandiCommandHandler.bytesToHex(track2));
                    index += track2Length;
                    if (index < length && data[index] == 0)
                    {
                        index++;
                        int track3Length = 256 * (data[index] & 0xff) + (data[index + 1] & 0xff);
                        index += 2;
                        byte track3[] = new byte[track3Length];
                        for (int i = 0; i < track3Length; i++)
                        {
                            track3[i] = (byte)(data[index + i] + 48);
                        }
                        enummap.put(Parameter.Track3Data, LandiCommandHandler.bytesToHex(track3));
                        index += track3Length;
                        if (index < length && data[index] == 0)
                        {
                            index++;
                            int virtualTrackLength = 256 * (data[index] & 0xff) + (data[index + 1] & 0xff);
                            index += 2;
                            byte virtualTrack[] = new byte[virtualTrackLength];
                            for (int i = 0; i < virtualTrackLength; i++)
                            {
                                virtualTrack[i] = data[index + i];
                            }
                            enummap.put(Parameter.VirtualTrackData, LandiCommandHandler.bytesToHex(virtualTrack));
                        }
                    }
                }
            } else
            {
                enummap.put(Parameter.ResponseCode, ResponseCode.Error);
                enummap.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }
            enummap.put(Parameter.FormatID, "97");
            enummap.put(Parameter.CardType, CardType.MagneticStripe);
            // Runs on the error branch too, where no track keys exist.
            fillCardFieldsFromTracks(enummap);
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
            // Out-of-range reads from a truncated reply end here, keeping the tracks already
            // stored.
            enummap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return enummap;
    }

    /**
     * Returns true only when the list names both KSN and EncryptedTrack and every other listed
     * parameter already has an entry in the map. parseDolResponse uses this to accept a reply that
     * failed only while reading the KSN or encrypted track.
     */
    private static boolean containsAllParameters(List list, EnumMap enummap)
    {
        if (!list.contains(Parameter.KSN) || !list.contains(Parameter.EncryptedTrack))
        {
            return false;
        }
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Parameter parameter = (Parameter)iterator.next();
            if (Parameter.KSN != parameter && Parameter.EncryptedTrack != parameter && !enummap.containsKey(parameter))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads one field per expected parameter, in list order, starting after the reply-type byte.
     * Each field is stored in the map as text and, unless the parameter is proprietary or is
     * skipped as shown below, also appended to a rebuilt TLV string. Fixed-length fields take
     * their size from getMaxLegth. Fields with a two-byte length prefix are used for every
     * parameter when variableLengthOnly is true, and otherwise for proprietary ones and for
     * variable-length BINARY ones.
     */
    private EnumMap parseDolResponse(List list, byte data[], boolean variableLengthOnly)
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        StringBuilder stringbuilder = new StringBuilder();
        int index = 1;
        try
        {
            for (Parameter parameter : (List<Parameter>) list)
            {
                LogUtils.write("LandiReader", (new StringBuilder("parsing param ")).append(parameter.toString()).toString());
                int length;
                if (!variableLengthOnly && !parameter.isProprietary() && (!parameter.isVariableLength() || parameter.getTagValueFormat() != ValueFormat.BINARY))
                {
                    length = parameter.getMaxLegth();
                    LogUtils.write("LandiReader", (new StringBuilder("param isFixedLength:: ")).append(length).toString());
                } else
                {
                    // Big-endian prefix; 0x01 0x04 gives 260. A length outside the parameter's
                    // min/max range is only logged and is still used.
                    length = (data[index] & 0xff) << 8 | data[index + 1] & 0xff;
                    index += 2;
                    if (length != 0 && (length < parameter.getMinLegth() || length > parameter.getMaxLegth()))
                    {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    } else
                    {
                        LogUtils.write("LandiReader", (new StringBuilder("param variableLength:: ")).append(length).toString());
                    }
                }
                if (length <= 0)
                {
                    // A zero length stores an empty string, reads no value bytes and adds nothing
                    // to the TLV data.
                    enummap.put(parameter, "");
                    continue;
                }
                byte value[] = new byte[length];
                System.arraycopy(data, index, value, 0, length);
                String text;
                String hex;
                if (parameter.getTagValueFormat() == ValueFormat.ALPHABETIC || parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC || parameter.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS)
                {
                    // Text fields drop zero padding and non-ASCII characters for the map value,
                    // while the TLV data gets the hex of the trimmed bytes. If trimming returns
                    // null the map gets "" and the TLV gets the untrimmed hex.
                    byte trimmed[] = LandiCommandHandler.trimZeroPadding(value);
                    if (trimmed != null)
                    {
                        text = removeNonAscii(new String(trimmed, "UTF-8"));
                        hex = LandiCommandHandler.bytesToHex(trimmed);
                    } else
                    {
                        text = "";
                        hex = LandiCommandHandler.bytesToHex(value);
                    }
                } else
                {
                    // Every other format is stored as uppercase hex in both places.
                    text = LandiCommandHandler.bytesToHex(value);
                    hex = text;
                }
                LogUtils.write("LandiReader", (new StringBuilder("tag-")).append(parameter.toString()).toString());
                enummap.put(parameter, text);
                index += length;
                // Proprietary parameters appear only in the map, never in EMVTLVData.
                if (parameter.isProprietary())
                {
                    continue;
                }
                boolean include;
                switch (parameter)
                {
                case PANSequenceNumber:
                    // An all-F sequence number is left out of the TLV data
                    include = !hex.matches("^[F]*$");
                    break;

                default:
                    include = true;
                    break;
                }
                if (!include)
                {
                    continue;
                }
                // The two-byte length form is chosen from the raw field length, while the written
                // length is that of hex. A 3-byte binary value 0x12 0x34 0x56 is written as tag +
                // "03" + "123456".
                if (length > 255)
                {
                    stringbuilder.append(String.format("%s%04X%s", new Object[] {
                        parameter.getTagString(), Integer.valueOf(hex.length() / 2), hex
                    }));
                } else
                {
                    stringbuilder.append(String.format("%s%02X%s", new Object[] {
                        parameter.getTagString(), Integer.valueOf(hex.length() / 2), hex
                    }));
                }
            }

            // Set here when every listed parameter was read. The catch below also sets it when
            // only the trailing KSN or EncryptedTrack failed.
            enummap.put(Parameter.EMVTLVData, stringbuilder.toString());
            LogUtils.write("LandiReader", (new StringBuilder("input length")).append(data.length).append(" currIndex ").append(index).toString());
        }
        catch (Exception exception)
        {
            // A failure with any non-trailing field missing marks the whole map as
            // InvalidCommandResponse, and fields parsed so far stay in it.
            if (!containsAllParameters(list, enummap))
            {
                LogUtils.write(LOG_TAG, exception);
                enummap.put(Parameter.ResponseCode, ResponseCode.Error);
                enummap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            } else
            {
                enummap.put(Parameter.EMVTLVData, stringbuilder.toString());
            }
        }
        return enummap;
    }

    private static String removeNonAscii(String s)
    {
        if (s == null)
        {
            return null;
        } else
        {
            return s.replaceAll("[^\\x00-\\x7F]", "").trim();
        }
    }

    /**
     * Parses an AID list reply: after the reply-type byte comes a count, then for each entry a
     * length byte, the AID bytes, a label length byte, the UTF-8 label and one flag byte. Example:
     * count 1, length 2 with 0xAB 0xCD, length 4 with "VISA", and flag 0x01 give an entry ("ABCD",
     * "01", "VISA"). A truncated reply or a length above 127, which is negative as a signed byte,
     * throws, and the entries read before that are returned without an error code.
     */
    private static List parseApplicationIdentifiers(byte data[])
    {
        int index = 1;
        ArrayList arraylist = new ArrayList();
        try
        {
            int count = data[index++];
            for (int k = 0; k < count; k++)
            {
                int length = data[index++];
                byte aid[] = new byte[length];
                System.arraycopy(data, index, aid, 0, aid.length);
                String aidHex = LandiCommandHandler.bytesToHex(aid);
                index += length;
                length = data[index++];
                byte label[] = new byte[length];
                System.arraycopy(data, index, label, 0, label.length);
                index += length;
                String labelText = new String(label, "UTF-8");
                String flag = String.format("%02X", new Object[] {
                    Integer.valueOf(0xff & data[index++])
                });
                arraylist.add(new ApplicationIdentifier(aidHex, flag, labelText));
            }
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
        }

        return arraylist;
    }

    /**
     * Only a reply whose first byte is 2 is parsed; any other first byte returns an empty map. The
     * layout is fixed: a 41-byte KSN field at offset 2 (first 20 characters kept), a length byte
     * at offset 46, then the encrypted track.
     */
    protected EnumMap parseEncryptedDataStatusCommandResponse(byte data[])
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        try
        {
            byte ksn[] = new byte[41];
            int index = 0;
            if (data[0] == 2)
            {
                index += 2;
                System.arraycopy(data, 2, ksn, 0, 41);
                enummap.put(Parameter.KSN, (new String(ksn, "UTF-8")).substring(0, 20));
                // 2 + 41 + 3 + 1 puts index at 47, where the track starts when the length byte at
                // 46 has its top bit clear.
                index += 41;
                index += 3;
                index++;
                int length = data[46];
                // A set top bit means the low seven bits count the length bytes that start at 47,
                // and the track begins right after them; 0x82 moves the start to 49.
                if ((length & 0x80) > 0)
                {
                    int lengthBytesCount = 0x7f & length;
                    byte lengthBytes[] = new byte[lengthBytesCount];
                    System.arraycopy(data, 47, lengthBytes, 0, lengthBytesCount);
                    length = HexUtils.byteArrayToInt(lengthBytes);
                    index = lengthBytesCount + 47;
                }
                byte encryptedTrack[] = new byte[length];
                System.arraycopy(data, index, encryptedTrack, 0, length);
                enummap.put(Parameter.EncryptedTrack, LandiCommandHandler.bytesToHex(encryptedTrack));
            }
        }
        catch (Exception exception)
        {
            // Failures are only logged; the map keeps any KSN already stored and gets no error
            // code.
            LogUtils.write(LOG_TAG, exception);
        }
        return enummap;
    }

    /**
     * Chooses how to parse a transaction reply from the command and its first byte, which gives
     * the reply type. Contact DOL replies use fixed-length fields, while contactless replies pass
     * variableLengthOnly so every field carries a length prefix. A first byte with no case still
     * sets ResponseType.UNKNOWN and CardType.ContactEMV. Commands outside the four cases return an
     * empty map, and null or empty data gives ResponseCode.Error.
     */
    final EnumMap parseResponse(Command command, List amountDolList, List responseDolList, List onlineDolList, List contactlessResponseDolList, List contactlessOnlineDolList, byte data[])
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        try
        {
            ResponseType responsetype = ResponseType.UNKNOWN;
            CardType cardtype = CardType.ContactEMV;
            if (data != null && 0 < data.length)
            {
                switch (command)
                {
                case EMVStartTransaction:
                    if (data[0] == 0)
                    {
                        responsetype = ResponseType.CONTACT_AMOUNT_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        // putAll copies any ResponseCode and ErrorCode set by the sub-parser into
                        // this map.
                        enummap.putAll(parseDolResponse(amountDolList, data, false));
                    } else
                    if (data[0] == 1)
                    {
                        responsetype = ResponseType.LIST_OF_AIDS;
                        enummap.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(data));
                    } else
                    if (data[0] == 2)
                    {
                        responsetype = ResponseType.MAGNETIC_CARD_DATA;
                        cardtype = CardType.MagneticStripe;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseMagneticCardData(data));
                    } else
                    if (data[0] == 3)
                    {
                        responsetype = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        cardtype = CardType.ContactlessEMV;
                        enummap.put(Parameter.FormatID, "77");
                        // First bytes 3 and 4 exist only for the start command and select the
                        // contactless response and online lists.
                        enummap.putAll(parseDolResponse(contactlessResponseDolList, data, true));
                    } else
                    if (data[0] == 4)
                    {
                        responsetype = ResponseType.CONTACTLESS_ONLINE_DOL;
                        cardtype = CardType.ContactlessEMV;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(contactlessOnlineDolList, data, true));
                    }
                    enummap.put(Parameter.ResponseType, responsetype);
                    enummap.put(Parameter.CardType, cardtype);
                    break;

                case EMVTransactionData:
                    if (data[0] == 0)
                    {
                        responsetype = ResponseType.CONTACT_RESPONSE_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        // Reply types 0 and 2 are both parsed with the response DOL here; 1 uses
                        // the online DOL.
                        enummap.putAll(parseDolResponse(responseDolList, data, false));
                    } else
                    if (data[0] == 1)
                    {
                        responsetype = ResponseType.CONTACT_ONLINE_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(onlineDolList, data, false));
                    } else
                    if (data[0] == 2)
                    {
                        responsetype = ResponseType.CONTACT_RESPONSE_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(responseDolList, data, false));
                    }
                    enummap.put(Parameter.ResponseType, responsetype);
                    enummap.put(Parameter.CardType, cardtype);
                    break;

                case EMVCompleteTransaction:
                    if (data[0] == 0)
                    {
                        responsetype = ResponseType.CONTACT_RESPONSE_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(responseDolList, data, false));
                    } else
                    if (data[0] == 1)
                    {
                        cardtype = CardType.ContactlessEMV;
                        responsetype = ResponseType.CONTACTLESS_RESPONSE_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(contactlessResponseDolList, data, true));
                    }
                    enummap.put(Parameter.ResponseType, responsetype);
                    enummap.put(Parameter.CardType, cardtype);
                    break;

                case EMVFinalApplicationSelection:
                    // Final selection replies use the same first-byte meanings as the start
                    // command, but only 0 to 2.
                    if (data[0] == 0)
                    {
                        responsetype = ResponseType.CONTACT_AMOUNT_DOL;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseDolResponse(amountDolList, data, false));
                    } else
                    if (data[0] == 1)
                    {
                        responsetype = ResponseType.LIST_OF_AIDS;
                        enummap.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(data));
                    } else
                    if (data[0] == 2)
                    {
                        responsetype = ResponseType.MAGNETIC_CARD_DATA;
                        cardtype = CardType.MagneticStripe;
                        enummap.put(Parameter.FormatID, "77");
                        enummap.putAll(parseMagneticCardData(data));
                    }
                    enummap.put(Parameter.ResponseType, responsetype);
                    enummap.put(Parameter.CardType, cardtype);
                    break;

                default:
                    break;
                }
            } else
            {
                LogUtils.write(LOG_TAG, "empty repsonse");
                enummap.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
            enummap.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return enummap;
    }

    /**
     * Stores the whole reply as hex TerminalCapabilities and reads everything from offset 13 (15
     * for RP750x) to the end as the serial number, with zero padding and non-ASCII characters
     * removed. A 29-byte reply gives a 16-byte serial field. Command is set only when a serial
     * field exists, and exceptions are only logged.
     */
    final EnumMap parseReaderCapabilities(byte data[])
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        try
        {
            int offset = 13;
            if (getType() == DeviceType.RP750x)
            {
                offset = 15;
            }
            int length = data.length - offset;
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.TerminalCapabilities, LandiCommandHandler.bytesToHex(data));
            if (length > 0)
            {
                byte serialNumber[] = new byte[length];
                System.arraycopy(data, offset, serialNumber, 0, length);
                byte trimmed[] = LandiCommandHandler.trimZeroPadding(serialNumber);
                enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ReadCapabilities);
                enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.InterfaceDeviceSerialNumber, removeNonAscii(new String(trimmed, "UTF-8")));
            } else
            {
                LogUtils.write("parseReaderCapabilities", "corrupt data");
            }
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
        }
        return enummap;
    }

    /**
     * Reads the version block by fixed offsets. The whole reply also goes into ReaderVersion as
     * text. A failure anywhere, such as a reply shorter than the layout, is only logged and leaves
     * ReaderVersionInfo out of the map.
     */
    final EnumMap parseReaderVersionInfo(byte data[])
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        ArrayList userFileVersions = new ArrayList();
        ArrayList parameterFileVersions = new ArrayList();
        try
        {
            // Newer firmware sends a longer version block with wider fields
            boolean extended = data.length > 190;
            enummap.put(Parameter.ReaderVersion, new String(data, "UTF-8"));
            Builder builder = new Builder(getStringFromByteArrayFromIndexWithLength(data, 0, 16));
            // The short layout is 16 bytes, then three fields of 48 bytes (boot, control and first
            // user file), then three 10-byte fields, ending at exactly 190. The extended layout
            // uses 64-byte fields, so the kernel, key and PED fields sit at 208, 218 and 228 and
            // end at 238, where the font version starts.
            int fieldLength = extended ? 64 : 48;
            builder = builder.bootFileVersion(getStringFromByteArrayFromIndexWithLength(data, 16, fieldLength));
            int index = fieldLength + 16;
            builder = builder.controlFileVersion(getStringFromByteArrayFromIndexWithLength(data, index, fieldLength));
            index += fieldLength;
            userFileVersions.add(getStringFromByteArrayFromIndexWithLength(data, index, fieldLength));
            index += fieldLength;
            builder = builder.emvKernelVersion(getStringFromByteArrayFromIndexWithLength(data, index, 10));
            index += 10;
            builder = builder.keyVersion(getStringFromByteArrayFromIndexWithLength(data, index, 10));
            index += 10;
            builder = builder.pedVersion(getStringFromByteArrayFromIndexWithLength(data, index, 10));
            // The extended block holds four more 64-byte file versions at 302, 366, 430 and 494,
            // sorted into parameter or user lists by hasPaddingFlag, then a 32-byte product serial
            // at 558 and a 19-byte Bluetooth address ending at 609. A reply needs at least 609
            // bytes.
            if (extended)
            {
                builder = builder.fontFileVersion(getStringFromByteArrayFromIndexWithLength(data, 238, 64));
                String fileVersion = getStringFromByteArrayFromIndexWithLength(data, 302, 64);
                if (hasPaddingFlag(fileVersion))
                    parameterFileVersions.add(fileVersion);
                else
                    userFileVersions.add(fileVersion);
                fileVersion = getStringFromByteArrayFromIndexWithLength(data, 366, 64);
                if (hasPaddingFlag(fileVersion))
                    parameterFileVersions.add(fileVersion);
                else
                    userFileVersions.add(fileVersion);
                fileVersion = getStringFromByteArrayFromIndexWithLength(data, 430, 64);
                if (hasPaddingFlag(fileVersion))
                    parameterFileVersions.add(fileVersion);
                else
                    userFileVersions.add(fileVersion);
                fileVersion = getStringFromByteArrayFromIndexWithLength(data, 494, 64);
                if (hasPaddingFlag(fileVersion))
                    parameterFileVersions.add(fileVersion);
                else
                    userFileVersions.add(fileVersion);
                builder = builder.productSerialNumber(getStringFromByteArrayFromIndexWithLength(data, 558, 32)).bluetoothMacAddress(getStringFromByteArrayFromIndexWithLength(data, 590, 19));
            }
            builder = builder.userFileVersions(userFileVersions).parameterFileVersions(parameterFileVersions);
            enummap.put(Parameter.ReaderVersionInfo, builder.build());
        }
        catch (Exception exception)
        {
            LogUtils.write(LOG_TAG, exception);
        }
        return enummap;
    }

    // A 'P' at position 21 marks a parameter file version
    private static boolean hasPaddingFlag(String version)
    {
        // Strings shorter than 22 characters throw here; parseReaderVersionInfo's catch then drops
        // the version info.
        char c = version.charAt(21);
        return c == 'P' || c == 'p';
    }

    /**
     * Copies exactly length bytes and decodes them as UTF-8 without trimming, so zero padding
     * stays in the result. An out-of-range offset or length throws from arraycopy to the caller.
     * UTF-8 is a standard charset, so the catch is not reached in practice.
     */
    protected String getStringFromByteArrayFromIndexWithLength(byte data[], int offset, int length)
    {
        byte bytes[] = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        try
        {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException exception)
        {
            return "";
        }
    }

    /**
     * Track 1 takes priority: when it parses, its four card fields overwrite existing values.
     * Otherwise track 2 only fills keys that are still absent. When neither track parses to a
     * non-null result, the map is left unchanged.
     */
    private static void fillCardFieldsFromTracks(EnumMap enummap)
    {
        Track1Data track1data = Track1Data.parse(enummap.get(Parameter.Track1Data) != null ? enummap.get(Parameter.Track1Data).toString() : null);
        Track2Data track2data = Track2Data.parse(enummap.get(Parameter.Track2Data) != null ? enummap.get(Parameter.Track2Data).toString() : null);

        if (track1data != null)
        {
            enummap.put(Parameter.Last4PANDigits, track1data.getLastFourDigits());
            enummap.put(Parameter.PAN, track1data.getAccountNumber());
            enummap.put(Parameter.CardHolderName, track1data.getCardHolderName());
            enummap.put(Parameter.CardExpDate, track1data.getExpirationDate());
        } else
        if (track2data != null)
        {
            if (!enummap.containsKey(Parameter.Last4PANDigits))
            {
                enummap.put(Parameter.Last4PANDigits, track2data.getLastFourDigits());
            }
            if (!enummap.containsKey(Parameter.PAN))
            {
                enummap.put(Parameter.PAN, track2data.getAccountNumber());
            }
            if (!enummap.containsKey(Parameter.CardHolderName))
            {
                enummap.put(Parameter.CardHolderName, track2data.getCardHolderName());
            }
            if (!enummap.containsKey(Parameter.CardExpDate))
            {
                enummap.put(Parameter.CardExpDate, track2data.getExpirationDate());
            }
        }
    }

    @Override
    public boolean initialize(Context context, DeviceStatusHandler handler, CalibrationParameters calibrationparameters)
    {
        // Stores the calibration before delegating, so an open that follows can pass its
        // parameters to openDevice.
        calibrationParams = calibrationparameters;
        return initialize(context, handler);
    }

    @Override
    public boolean release()
    {
        // Drops calibration, the last encrypted card data and both caches; the communication
        // manager itself stays open.
        calibrationParams = null;
        encryptedCardData = null;
        clearCachedData();
        return true;
    }

    private void clearCachedData()
    {
        cachedCapabilities = null;
        cachedVersionInfo = null;
    }

    @Override
    public ConfigurationManager getConfigurationManager()
    {
        return this;
    }

    @Override
    public TransactionManager getTransactionManager()
    {
        return this;
    }

    @Override
    public DeviceStatus getStatus()
    {
        // Reports idle whatever the connection state; connection state is given by isReady
        // instead.
        return DeviceStatus.STATE_IDLE;
    }

    @Override
    public void requestPairing(AudioJackPairingListener audiojackpairinglistener)
    {
        // Pairing is answered at once as unsupported, on the calling thread.
        audiojackpairinglistener.onPairNotSupported();
    }

    @Override
    public void confirmPairing(Boolean confirmed)
    {
    }

    @Override
    public void cancelSearch()
    {
    }

    /**
     * Opens the manager in duplex mode for the activated device and returns the library's result
     * code, or -1 when no manager exists. With calibration parameters stored, the overload that
     * takes them is used.
     */
    final int openCommunicationDevice()
    {
        if (mCommManager != null)
        {
            if (calibrationParams != null)
            {
                return mCommManager.openDevice(getActivatedDeviceIdentifier(), calibrationParams.getParams(), connectionHandler, CommunicationMode.MODE_DUPLEX);
            }
            return mCommManager.openDevice(getActivatedDeviceIdentifier(), connectionHandler, CommunicationMode.MODE_DUPLEX);
        }
        return -1;
    }

    protected void startOpenDeviceTask(DeviceStatusCallback devicestatuscallback)
    {
        // A new task is created only when there is none or the last one finished, so a pending or
        // running task is kept.
        if (openDeviceTask == null || openDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            openDeviceTask = new OpenDeviceTask(this, devicestatuscallback);
        }
        if (openDeviceTask.getStatus() == AsyncTask.Status.PENDING)
        {
            LogUtils.write(LOG_TAG, "OpenDeviceTask started");
            // Below API 11 plain execute is used; later versions run on the thread-pool executor
            // so the task runs in parallel with other AsyncTasks.
            if (Build.VERSION.SDK_INT < 11)
            {
                openDeviceTask.execute(new Void[0]);
                return;
            } else
            {
                openDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        } else
        {
            LogUtils.write(LOG_TAG, "OpenDeviceTask is already running");
            return;
        }
    }

    protected void startCloseDeviceTask(String s)
    {
        // Same reuse rule as the open task: only a finished or absent task is replaced, and a
        // running one is left alone.
        if (closeDeviceTask == null || closeDeviceTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            closeDeviceTask = new CloseDeviceTask(this, s);
        }
        if (closeDeviceTask.getStatus() == AsyncTask.Status.PENDING)
        {
            LogUtils.write(LOG_TAG, "CloseDeviceTask started");
            if (Build.VERSION.SDK_INT < 11)
            {
                closeDeviceTask.execute(new Void[0]);
                return;
            } else
            {
                closeDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        } else
        {
            LogUtils.write(LOG_TAG, "CloseDeviceTask is already running");
            return;
        }
    }

    @Override
    public boolean isReady()
    {
        return deviceStatus == OpenDeviceResult.OPEN_DEVICE_SUCCESS;
    }

    /**
     * Records the device and picks the channel only; nothing is opened here, and the result is
     * always true.
     */
    @Override
    public Boolean activateDevice(Device newDevice)
    {
        LogUtils.write(LOG_TAG, "activateReader");
        device = newDevice;
        DeviceCommunicationChannel devicecommunicationchannel;
        if (device.getConnectionType() == CommunicationType.AudioJack)
            devicecommunicationchannel = DeviceCommunicationChannel.AUDIOJACK;
        else
            devicecommunicationchannel = DeviceCommunicationChannel.BLUETOOTH;
        commChannel = devicecommunicationchannel;
        return true;
    }

    @Override
    public List getAvailableDevices()
    {
        // Returns a new empty list on each call; this class does no device discovery.
        return new ArrayList();
    }

    @Override
    public void generateBeep(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.GenerateBeep, getGenerateBeepCommand(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void clearAIDSList(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.ClearAIDsList, "FF810100000000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void clearPublicKeys(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.ClearPublicKeys, "FF810400000000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void resetDevice(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.ResetDevice, "FF00000000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void retrieveKSN(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.RetrieveKSN, "FF8500050008000000010000000000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void revokePublicKey(PublicKey publickey, DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.RevokePulicKey, buildPublicKeyCommand("FF810300", publickey), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void setAmountDOL(List list, DeviceResponseHandler deviceresponsehandler)
    {
        // The expected list is recorded first so the reply to a later transaction is parsed with
        // it. The same list object, already stripped of KSN and EncryptedTrack, is then used to
        // build the configure command.
        setExpectedAmountDOL(list);
        String commandString = getConfigureDOLListCommand(Command.ConfigureAmountDOLData, list);
        (new EmvCommandSender(Command.ConfigureAmountDOLData, commandString, mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void setCommandTimeout(Integer timeout)
    {
        // Takes effect for commands sent after this call; a null timeout throws on unboxing.
        mTimeout = timeout.intValue();
    }

    @Override
    public void setOnlineDOL(List list, DeviceResponseHandler deviceresponsehandler)
    {
        // On RP350x, setExpectedOnlineDOL appends KSN and EncryptedTrack to this list, so they are
        // also sent in the configure command.
        setExpectedOnlineDOL(list);
        String commandString = getConfigureDOLListCommand(Command.ConfigureOnlineDOLData, list);
        (new EmvCommandSender(Command.ConfigureOnlineDOLData, commandString, mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void setResponseDOL(List list, DeviceResponseHandler deviceresponsehandler)
    {
        setExpectedResponseDOL(list);
        String commandString = getConfigureDOLListCommand(Command.ConfigureResponseDOLData, list);
        (new EmvCommandSender(Command.ConfigureResponseDOLData, commandString, mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void setUserInterfaceOptions(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.ConfigureUserInterfaceOptions, "FF81060000063A980000000100", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void setEnergySaverModeTime(Integer time, DeviceResponseHandler deviceresponsehandler)
    {
        // The time must fit one byte. 30 gives "FF880400011E00". Values outside 0 to 255 are
        // rejected with InvalidParameters without sending anything.
        if (time.intValue() >= 0 && time.intValue() <= 255)
        {
            Command command = Command.EnergySaverModeTime;
            int value = time.intValue();
            (new EmvCommandSender(command, String.format("FF88040001%02X00", new Object[] {
                Integer.valueOf(value)
            }), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            return;
        } else
        {
            EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.EnergySaverModeTime);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceresponsehandler, enummap);
            return;
        }
    }

    @Override
    public void setShutDownModeTime(Integer time, DeviceResponseHandler deviceresponsehandler)
    {
        // Same one-byte rule and error reply as the energy-saver timer; only the fifth header byte
        // differs. 255 gives "FF88040101FF00".
        if (time.intValue() >= 0 && time.intValue() <= 255)
        {
            Command command = Command.ShutDownModeTime;
            int value = time.intValue();
            (new EmvCommandSender(command, String.format("FF88040101%02X00", new Object[] {
                Integer.valueOf(value)
            }), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            return;
        } else
        {
            EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ShutDownModeTime);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceresponsehandler, enummap);
            return;
        }
    }

    @Override
    public void submitAIDList(Set set, DeviceResponseHandler deviceresponsehandler)
    {
        // The AIDs are sent in the set's iteration order.
        ArrayList list = new ArrayList(set);
        (new EmvCommandSender(Command.SubmitAIDsList, buildSubmitAidsCommand(CardType.ContactEMV, list), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    // Contactless AIDs are sent to the reader in batches of at most five
    private List takeNextAidBatch(){
        List nextAids;
        int size;
        // Removes from the front, so 12 pending AIDs go out as 5, 5 and 2; five or fewer are taken
        // at once and the pending list is cleared. pendingContactlessAids must be non-null.
        if((size= pendingContactlessAids.size())<= 5){
            nextAids= new ArrayList(pendingContactlessAids);
            pendingContactlessAids.clear();
        }
        else{
            nextAids= new ArrayList(5);
            for(int i=0;i<5;i++){
                nextAids.add(pendingContactlessAids.remove(0));
            }
        }
        return nextAids;
    }

    /**
     * Sends only one batch per call; the rest stays in pendingContactlessAids, which
     * hasPendingContactlessAids reports.
     */
    void submitNextContactlessAidBatch(DeviceResponseHandler deviceresponsehandler){
        EmvCommandSender emvcommandsender = new EmvCommandSender(Command.SubmitContactlessAIDsList, buildSubmitAidsCommand(CardType.ContactlessEMV, takeNextAidBatch()), mTimeout);
        emvcommandsender.startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void submitPublicKey(PublicKey publickey, DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.SubmitPublicKey, buildPublicKeyCommand("FF810200", publickey), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void registerDeviceStatusHandler(DeviceStatusHandler devicestatushandler)
    {
        currentDeviceStatusHandler = devicestatushandler;
    }

    @Override
    public void setExpectedAmountDOL(List list)
    {
        // Keeps the caller's list by reference and removes KSN and EncryptedTrack from that same
        // list; List.remove takes out only the first occurrence of each.
        amountDOL = list;
        amountDOL.remove(Parameter.KSN);
        amountDOL.remove(Parameter.EncryptedTrack);
    }

    @Override
    public void setExpectedOnlineDOL(List list)
    {
        // KSN and EncryptedTrack are removed and then, on RP350x only, appended again. This keeps
        // them unduplicated and last, the trailing position that parseDolResponse accepts as the
        // only failed fields.
        onlineDOL = list;
        onlineDOL.remove(Parameter.KSN);
        onlineDOL.remove(Parameter.EncryptedTrack);
        if (DeviceType.RP350x == getType())
        {
            onlineDOL.add(Parameter.KSN);
            onlineDOL.add(Parameter.EncryptedTrack);
        }
    }

    @Override
    public void setExpectedResponseDOL(List list)
    {
        // Same trailing KSN/EncryptedTrack rule as the online DOL.
        responseDOL = list;
        responseDOL.remove(Parameter.KSN);
        responseDOL.remove(Parameter.EncryptedTrack);
        if (DeviceType.RP350x == getType())
        {
            responseDOL.add(Parameter.KSN);
            responseDOL.add(Parameter.EncryptedTrack);
        }
    }

    @Override
    public void sendRawcommand(String s, DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.RawCommand, s, mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void getDeviceCapabilities(DeviceResponseHandler deviceresponsehandler)
    {
        // A cached result is posted as Success without contacting the reader; the cache is cleared
        // by release and by every device-status post.
        if (cachedCapabilities != null)
        {
            EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ReadCapabilities);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Success);
            enummap.putAll(cachedCapabilities);
            postResponseOnUiThread(deviceresponsehandler, enummap);
            return;
        } else
        {
            (new EmvCommandSender(Command.ReadCapabilities, getReadCapabilitiesCommand(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            return;
        }
    }

    @Override
    public void readVersion(DeviceResponseHandler deviceresponsehandler)
    {
        // Served from cache the same way as capabilities; only a cache miss sends the read
        // command.
        if (cachedVersionInfo != null)
        {
            EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ReadVersion);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Success);
            enummap.putAll(cachedVersionInfo);
            postResponseOnUiThread(deviceresponsehandler, enummap);
        } else
        {
            (new EmvCommandSender(Command.ReadVersion, "FF00010000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
        }
    }

    @Override
    public void loadSessionKey(Integer keyType, String keyBlock1, String keyBlock2, String keyBlock3, String keyBlock4, String trailer, DeviceResponseHandler deviceresponsehandler)
    {
        // keyType must be 0 or 1, blocks 1 to 3 must be non-empty, and block 4 is required only
        // for type 1. Anything else is answered with InvalidParameters and nothing is sent. A null
        // keyType throws on unboxing.
        if (TextUtils.isEmpty(keyBlock1) || 1 < keyType.intValue() || 0 > keyType.intValue() || TextUtils.isEmpty(keyBlock2) || TextUtils.isEmpty(keyBlock3) || (1 == keyType.intValue() && TextUtils.isEmpty(keyBlock4)))
        {
            EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.LoadSessionKey);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.InvalidParameters);
            postResponseOnUiThread(deviceresponsehandler, enummap);
            return;
        }
        Command command = Command.LoadSessionKey;
        int type = keyType.intValue();
        StringBuilder stringbuilder = new StringBuilder("FF8701");
        String payload = null;
        String suffix = trailer;
        // An empty trailer defaults to eight zero hex digits.
        if (TextUtils.isEmpty(suffix))
        {
            suffix = "00000000";
        }
        // Blocks 1 and 2 are each followed by eight zero hex digits before the next block, and
        // block 4 is included only for type 1.
        if (type == 0)
        {
            payload = String.format("%s00000000%s00000000%s%s", new Object[] {
                keyBlock1, keyBlock2, keyBlock3, suffix
            });
        } else
        if (type == 1)
        {
            payload = String.format("%s00000000%s00000000%s%s%s", new Object[] {
                keyBlock1, keyBlock2, keyBlock3, keyBlock4, suffix
            });
        }
        // Adds type byte, two-byte byte length, payload and trailing "00". With three
        // 32-hex-character blocks and the default trailer, the payload is 120 hex characters,
        // which is 60 bytes, giving "FF8701" + "00" + "003C" + payload + "00".
        stringbuilder.append(String.format("%02X%04X%s00", new Object[] {
            Integer.valueOf(type), Integer.valueOf(payload.length() / 2), payload
        }));
        (new EmvCommandSender(command, stringbuilder.toString(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void sendCommand(Map map, DeviceResponseHandler deviceresponsehandler)
    {
        LogUtils.write(LOG_TAG, "sendCommand");
        // The mandatory-parameter check runs before anything is sent; a missing parameter is
        // reported with its name in ErrorDetails.
        Parameter parameter = CommandRules.findMissingParameter(map);
        Command command = (Command)map.get(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command);
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        if (parameter != null)
        {
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, command);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.MISSING_MANDATORY_PARAMETERS);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorDetails, (new StringBuilder("Missing mandatory paramerter ")).append(parameter.toString()).toString());
            postResponseOnUiThread(deviceresponsehandler, enummap);
            return;
        }
        switch (command)
        {
        case EMVStartTransaction:
            // Starting a transaction allows cancelWaitingCommand to work and drops encrypted data
            // left from an earlier card.
            canCallCancelWait = true;
            encryptedCardData = null;
            (new EmvCommandSender(command, buildTransactionCommand(map), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            break;

        case EMVTransactionData:
            (new EmvCommandSender(command, buildTransactionCommand(map), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            break;

        case EMVCompleteTransaction:
            (new EmvCommandSender(command, buildTransactionCommand(map), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            break;

        case EMVTransactionStop:
            (new EmvCommandSender(command, buildTransactionStopCommand(map), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            break;

        case EMVFinalApplicationSelection:
            // The AID must be hex text. "A0000000031010" is 14 characters, which is 7 bytes,
            // giving "FF811200" + "0007" + AID + "00".
            String aid = (String)map.get(com.valnetia.roamreaderunifiedapi.constants.Parameter.ApplicationIdentifier);
            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("FF811200");
            stringbuilder.append(String.format("%04X", new Object[] {
                Integer.valueOf(aid.length() / 2)
            }));
            stringbuilder.append(aid);
            stringbuilder.append("00");
            (new EmvCommandSender(command, stringbuilder.toString(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
            break;

        // Any other command is ignored, and the handler gets no response.
        default:
            break;
        }
    }

    @Override
    public void stopWaitingForMagneticCardSwipe()
    {
        cancelWaitingCommand();
    }

    @Override
    public void cancelLastCommand()
    {
        cancelWaitingCommand();
    }

    private void cancelWaitingCommand()
    {
        LogUtils.write(LOG_TAG, "cancelWait");
        // Cancels only after a transaction start or swipe wait has set the flag and while a
        // manager is open; otherwise it only logs.
        if (canCallCancelWait && mCommManager != null)
        {
            mCommManager.cancelExchange();
        }
    }

    @Override
    public void waitForMagneticCardSwipe(DeviceResponseHandler deviceresponsehandler)
    {
        LogUtils.write(LOG_TAG, "startMagStripeTransaction");
        // Set before sending so the swipe wait can be cancelled by
        // stopWaitingForMagneticCardSwipe.
        canCallCancelWait = true;
        (new EmvCommandSender(Command.WaitForMagneticCardSwipe, getReadMagStripeCommand(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler devicestatushandler, boolean connected, String error)
    {
        // Any connect or disconnect clears both caches, so the next version or capability request
        // goes to the reader.
        clearCachedData();
        if (connected)
        {
            // The connected or disconnected callback always runs before onError, which runs only
            // when an error text is given.
            devicestatushandler.onConnected();
        } else
        {
            devicestatushandler.onDisconnected();
        }
        if (error != null)
        {
            devicestatushandler.onError(error);
        }
    }

    protected void postDeviceStatusOnUiThread(DeviceStatusHandler devicestatushandler, boolean connected, String error)
    {
        // A null handler is ignored. Delivery goes through the main looper only when the API is
        // set to post on the UI thread and the caller is not already on the main thread; otherwise
        // the handler is called directly on the current thread.
        if (devicestatushandler == null)
        {
            return;
        }
        boolean postToMainThread;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread().booleanValue() && Looper.getMainLooper().getThread() != Thread.currentThread())
            postToMainThread = true;
        else
            postToMainThread = false;
        if (postToMainThread)
            (new Handler(Looper.getMainLooper())).post(new DeviceStatusRunnable(this, devicestatushandler, connected, error));
        else
            postDeviceStatusOnStatusHandler(devicestatushandler, connected, error);
        return;
    }

    protected void postResponseOnUiThread(DeviceResponseHandler deviceresponsehandler, EnumMap enummap)
    {
        // Same null check and thread choice as postDeviceStatusOnUiThread.
        if (deviceresponsehandler == null)
        {
            return;
        }
        boolean postToMainThread;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && Looper.getMainLooper().getThread() != Thread.currentThread())
            postToMainThread = true;
        else
            postToMainThread = false;
        if (postToMainThread)
        {
            (new Handler(Looper.getMainLooper())).post(new ResponseRunnable(this, deviceresponsehandler, enummap));
            return;
        } else
        {
            deviceresponsehandler.onResponse(enummap);
            return;
        }
    }

    final void postProgressOnUiThread(DeviceResponseHandler deviceresponsehandler, ProgressMessage progressmessage, String s)
    {
        // Progress uses the same thread rule as responses, so progress and the final response
        // reach a handler through the same path.
        if (deviceresponsehandler == null)
        {
            return;
        }
        boolean postToMainThread;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread() && Looper.getMainLooper().getThread() != Thread.currentThread())
            postToMainThread = true;
        else
            postToMainThread = false;
        if (postToMainThread)
        {
            (new Handler(Looper.getMainLooper())).post(new ProgressRunnable(this, deviceresponsehandler, progressmessage, s));
            return;
        } else
        {
            deviceresponsehandler.onProgress(progressmessage, s);
            return;
        }
    }

    protected void raiseVolume()
    {
        // context must already be set. "audio" is the audio service name, stream 3 is the music
        // stream and direction 1 raises the volume.
        AudioManager audiomanager = (AudioManager)context.getSystemService("audio");

        // One raise call per missing step ends at the maximum; with a maximum of 15 and a current
        // volume of 9, the loop calls adjustStreamVolume 6 times.
        int steps = audiomanager.getStreamMaxVolume(3) - audiomanager.getStreamVolume(3);
        for (int i = 0; i < steps; i++)
        {
            audiomanager.adjustStreamVolume(3, 1, 16);
        }
    }

    /**
     * Returns null when no device has been activated, and that null is then passed to openDevice.
     */
    protected String getActivatedDeviceIdentifier()
    {
        String s=null;
        if (device != null)
        {
            s = device.getIdentifier();
        }
        return s;
    }

    protected String getBatteryStatusCommand()
    {
        return "FF88000000";
    }

    protected String getDeviceStatisticsCommand()
    {
        return "FF88010000";
    }

    /**
     * Builds "FF8107" + list selector + two-byte byte length + each tag followed by its one-byte
     * maximum length + "00". The selector is 00 for amount, 01 for online, 02 for response, 03 for
     * contactless response and 04 for contactless online; any other command returns null. Example:
     * one tag of 4 hex characters with maximum 8 gives tag + "08", which is 3 bytes, so the length
     * field is "0003".
     */
    protected String getConfigureDOLListCommand(Command command, List list)
    {
        StringBuilder stringbuilder = new StringBuilder();
        StringBuilder dolData = new StringBuilder();
        stringbuilder.append("FF8107");
        for (Parameter parameter : (List<Parameter>) list)
        {
            dolData.append(parameter.getTagString());
            // Maximum lengths above 255 cannot fit one byte and are sent as "FF".
            if (parameter.getMaxLegth() > 255)
            {
                dolData.append("FF");
            } else
            {
                dolData.append(String.format("%02X", new Object[] {
                    Integer.valueOf(parameter.getMaxLegth())
                }));
            }
        }

        switch (command)
        {
        case ConfigureAmountDOLData:
            stringbuilder.append("00");
            break;

        case ConfigureResponseDOLData:
            stringbuilder.append("02");
            break;

        case ConfigureOnlineDOLData:
            stringbuilder.append("01");
            break;

        case ConfigureContactlessOnlineDOLData:
            stringbuilder.append("04");
            break;

        case ConfigureContactlessResponseDOLData:
            stringbuilder.append("03");
            break;

        default:
            return null;
        }
        stringbuilder.append(String.format("%04X", new Object[] {
            Integer.valueOf(dolData.length() / 2)
        }));
        stringbuilder.append(dolData);
        stringbuilder.append("00");
        LogUtils.write(LOG_TAG, (new StringBuilder("getConfigureDOLListCommand::")).append(stringbuilder.toString()).toString());
        return stringbuilder.toString();
    }

    protected String getGenerateBeepCommand()
    {
        return "FF0A000000";
    }

    protected String getReadCapabilitiesCommand()
    {
        return "FF00020000";
    }

    protected String getReadMagStripeCommand()
    {
        return "FF03020003FFFF0000";
    }

    protected String getEnableContactlessCommand(boolean enable)
    {
        // Gives "FF880201" + "00" to enable and "FF880200" + "00" to disable.
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("FF8802");
        if (enable)
        {
            stringbuilder.append("01");
        } else
        {
            stringbuilder.append("00");
        }
        stringbuilder.append("00");
        return stringbuilder.toString();
    }

    protected String getEnableFirmwareUpdateCommand()
    {
        return "FF89020000";
    }

    // The connection is set up again after 170 seconds without a successful interaction
    protected boolean shouldSetupConnection()
    {
        // -1 means nothing has been recorded yet. System.nanoTime is monotonic, so the
        // 170,000,000,000 ns window is not affected by wall-clock changes.
        return lastInteractionNanos == -1L || System.nanoTime() - lastInteractionNanos > 170000000000L;
    }

    @Override
    public void setUserInterfaceOptions(Integer integer, LanguageCode languagecode, Byte option1, Byte option2, DeviceResponseHandler deviceresponsehandler)
    {
        // Answered synchronously on the calling thread, not through postResponseOnUiThread, so the
        // handler must be non-null.
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ConfigureUserInterfaceOptions);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void setUserInterfaceOptions(Integer integer, LanguageCode languagecode, Boolean enabled, List list, Byte option1, Byte option2, Byte option3, 
            Byte option4, DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ConfigureUserInterfaceOptions);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void setContactlessOnlineDOL(List list, DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ConfigureContactlessOnlineDOLData);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void setContactlessResponseDOL(List list, DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ConfigureContactlessResponseDOLData);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    /**
     * Does nothing, so contactlessOnlineDOL and contactlessResponseDOL keep whatever value they
     * already had.
     */
    @Override
    public void setExpectedContactlessOnlineDOL(List list)
    {
    }

    @Override
    public void setExpectedContactlessResponseDOL(List list)
    {
    }

    @Override
    public void submitContactlessAIDList(Set set, DeviceResponseHandler deviceresponsehandler)
    {
        // Replaces any AIDs still pending with a copy of the new set, then sends the first batch
        // of at most five.
        pendingContactlessAids = new ArrayList(set);
        submitNextContactlessAidBatch(deviceresponsehandler);
    }

    @Override
    public void getBatteryStatus(DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.BatteryInfo, getBatteryStatusCommand(), mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, deviceresponsehandler));
    }

    @Override
    public void getDeviceStatistics(DeviceResponseHandler deviceresponsehandler)
    {
        // Statistics are refused without a device round trip even though parseDeviceStatistics and
        // getDeviceStatisticsCommand exist in this class.
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.DeviceStatistics);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    /**
     * Reads 18 consecutive 4-byte counters at offsets 0 to 68, so a full reply is 72 bytes. A
     * shorter reply keeps the counters already read and adds InvalidCommandResponse. One 4-byte
     * buffer is reused because each value is converted to an Integer before the next copy
     * overwrites it.
     */
    static EnumMap parseDeviceStatistics(byte data[])
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        byte counter[] = new byte[4];

        try
        {
            System.arraycopy(data, 0, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountPowerON, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 4, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountKeyHit, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 8, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountTotalSwipes, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 12, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountAudioJackInsertions, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 16, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountUSBEvent, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 20, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountBadSwipes, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 24, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountFallbackSwipes, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 28, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountChipInsertions, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 32, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountPowerOnFailForChipCards, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 36, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountAPDUFailForChipCards, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 40, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountRFWupa, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 44, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountClessActivateFail, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 48, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountClessAPDUFail, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 52, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCharges, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 56, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountBluetoothConnectionsLost, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 60, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountOutOfBattery, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 64, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCompleteCharge, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
            System.arraycopy(data, 68, counter, 0, counter.length);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.SystemCountCommands, Integer.valueOf(HexUtils.byteArrayToInt(counter)));
        } catch (Exception exception){
            LogUtils.write("parseDeviceStatistics", exception);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return enummap;
    }

    @Override
    public void enableContactless(DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.EnableContactless);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void disableContactless(DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.DisableContactless);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void enableFirmwareUpdateMode(DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.EnableFirmwareUpdateMode);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void updateFirmware(String s, DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.UpdateFirmware);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean option1, Boolean option2, Boolean option3, Boolean option4, Boolean option5, Boolean option6, Boolean option7, Boolean option8, Boolean option9, DeviceResponseHandler deviceresponsehandler)
    {
        // The nine-option form delegates with -1 for the extra value; both forms are refused as
        // unsupported.
        configureContactlessTransactionOptions(option1, option2, option3, option4, option5, option6, option7, option8, option9, Integer.valueOf(-1), deviceresponsehandler);
    }

    @Override
    public void configureContactlessTransactionOptions(Boolean option1, Boolean option2, Boolean option3, Boolean option4, Boolean option5, Boolean option6, Boolean option7, Boolean option8, 
            Boolean option9, Integer value, DeviceResponseHandler deviceresponsehandler)
    {
        EnumMap enummap = new EnumMap(com.valnetia.roamreaderunifiedapi.constants.Parameter.class);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.Command, Command.ConfigureContactlessTransaction);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ResponseCode, ResponseCode.Error);
        enummap.put(com.valnetia.roamreaderunifiedapi.constants.Parameter.ErrorCode, ErrorCode.NOT_SUPPORTED_BY_READER);
        deviceresponsehandler.onResponse(enummap);
    }

    protected void setLastSuccessfulInteractionTimestamp()
    {
        // Sets the timestamp that shouldSetupConnection compares against.
        lastInteractionNanos = System.nanoTime();
    }

    @Override
    public void startCalibration(Context context, CalibrationListener calibrationlistener)
    {
        // Calibration uses the audio jack manager returned by getInstance for the application
        // context, not mCommManager, so it works without an open device.
        CommunicationManagerBase communicationmanagerbase = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
        communicationmanagerbase.calibrateCommParameter("", new CalibrationCallbackAdapter(calibrationlistener));
    }

    @Override
    public void stopCalibration(Context context)
    {
        // Stops calibration on the manager returned by getInstance for the audio jack channel.
        CommunicationManagerBase communicationmanagerbase = CommunicationManagerBase.getInstance(DeviceCommunicationChannel.AUDIOJACK, context.getApplicationContext());
        communicationmanagerbase.stopCalibrate();
    }

    boolean hasEncryptedTrackData(EnumMap enummap)
    {
        // Both KSN and EncryptedTrack must be present before createEncryptedCardData is
        // meaningful.
        return enummap.containsKey(Parameter.KSN) && enummap.containsKey(Parameter.EncryptedTrack);
    }

    KeyValuePair createEncryptedCardData(EnumMap enummap)
    {
        // Pairs the KSN with the encrypted track hex; both values are cast to String.
        return new KeyValuePair((String)enummap.get(Parameter.KSN), (String)enummap.get(Parameter.EncryptedTrack));
    }

    // Stores the encrypted track as "$<format id>$<base64 of the track bytes>"
    void addPackedEncryptedTrack(EnumMap enummap)
    {
        // EncryptedTrack must be present, or toString throws. With FormatID "77" the result starts
        // "$77$". Base64.DEFAULT wraps long output and ends it with a newline, so the packed
        // string contains line breaks.
        byte track[] = HexUtils.convertHexToByteArray(enummap.get(Parameter.EncryptedTrack).toString());
        String packed = String.format("$%s$%s", new Object[] {
            enummap.get(Parameter.FormatID), Base64.encodeToString(track, Base64.DEFAULT)
        });
        enummap.put(Parameter.PackedEncryptedTrack, packed);
    }

    void requestEncryptedDataStatus(Command command, EnumMap enummap, DeviceResponseHandler deviceresponsehandler)
    {
        (new EmvCommandSender(Command.EncryptedDataStatus, "FF84000000", mTimeout)).startSession(shouldSetupConnection(), this, new LandiCommandHandler(this, command, enummap, deviceresponsehandler));
    }

    /**
     * Expects a hex string: 16 characters of PIN block, then 20 of KSN. Anything past 36 is stored
     * as MAC data from index 37, so the character at 36 is skipped; a 40-character reply gives a
     * 3-character MAC. Replies under 36 characters are marked InvalidCommandResponse.
     */
    EnumMap parsePinBlockWithKsn(String response)
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        int length = response.length();
        if (length < 36)
        {
            enummap.put(Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else
        {
            enummap.put(Parameter.EncryptedIsoPinBlock, response.substring(0, 16));
            enummap.put(Parameter.KSN, response.substring(16, 36));
            if (length > 36)
            {
                enummap.put(Parameter.MACData, response.substring(37));
            }
        }
        return enummap;
    }

    EnumMap parsePinBlock(String response)
    {
        EnumMap enummap = new EnumMap(Parameter.class);
        // At least 16 characters are required, and the whole string, including any extra
        // characters, is stored as the PIN block.
        if (response.length() < 16)
        {
            enummap.put(Parameter.ResponseCode, ResponseCode.Error);
            enummap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else
        {
            enummap.put(Parameter.EncryptedIsoPinBlock, response);
        }
        return enummap;
    }

    boolean hasPendingContactlessAids()
    {
        // False when submitContactlessAIDList has never run or every batch has been taken.
        return pendingContactlessAids != null && pendingContactlessAids.size() > 0;
    }

    void closeCommManager()
    {
        LogUtils.write(LOG_TAG, "closeDevice");
        if (mCommManager != null)
        {
            // Closing and then dropping the reference makes later close, cancel and open calls see
            // no manager.
            mCommManager.closeDevice();
            mCommManager = null;
        }
    }

    void closeAudioResource()
    {
        if (mCommManager != null)
        {
            try
            {
                ((AudioJackManager)mCommManager).closeAudioResource();
            }
            catch (Exception exception)
            {
                LogUtils.write(LOG_TAG, exception);
            }
            mCommManager = null;
        }
    }
}
