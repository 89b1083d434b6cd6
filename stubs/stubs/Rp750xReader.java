/*
 * Stands in for the application layer of an RP750x card reader (its firmware): it answers each
 * command that com.valnetia.roamreaderunifiedapi sends with the reply bytes the reader would send,
 * computed from the command and from its own state (serial number, loaded AIDs and keys, the DOLs,
 * the card presented and the PIN typed on its keypad). The RP350x's commands and the RP170c's
 * contactless ones (contactless AIDs and DOLs, reading on or off, a tapped card) are among them. A reply is data followed by a status word:
 * 90 00 on success, or the error code (for example C1 03, no mutually supported AID). It also takes
 * a firmware download (a UNS file), whose commands are not APDUs and whose replies have no status
 * word, keeps the image it received and reports the versions of its sub-files from then on.
 */
package stubs;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Rp750xReader {

    /** The card the customer presents. */
    public enum Card { CHIP, STRIPE, CHIP_TWO_APPLICATIONS, CONTACTLESS }

    static final int SUCCESS = 0x9000;
    static final int NOT_VALID_AT_THIS_POINT = 0x8E09;
    static final int INSTRUCTION_NOT_SUPPORTED = 0x8E04;
    static final int NO_BACKGROUND_DATA = 0x8E0D;
    static final int MANDATORY_DATA_MISSING = 0xC100;
    static final int NO_MUTUAL_AIDS = 0xC103;
    static final int AID_NOT_IN_LIST = 0xC104;
    static final int DOL_NOT_CONFIGURED = 0xC105;

    static final String PAN = "4761739001010119";
    static final String EXPIRY = "301231";
    static final String HOLDER = "CARDHOLDER/TEST";
    /** The stripe card's service code: international, online authorisation, PIN required. */
    static final String STRIPE_SERVICE_CODE = "120";
    static final String[][] APPLICATIONS = {
            {"A0000000031010", "VISA CREDIT"},
            {"A0000000032010", "VISA ELECTRON"}};
    private static final byte[] DATA_KEY = hex("0123456789ABCDEFFEDCBA9876543210");

    private String serialNumber = "RP750001";
    private Card card = Card.CHIP;
    private String pin = "1234";

    /** AID → application version number, as submitted. */
    private final Map<String, String> aids = new LinkedHashMap<>();

    {
        // As delivered, the reader holds its acquirer's applications; an activation replaces them.
        for (String[] application : APPLICATIONS) {
            aids.put(application[0], "008C");
        }
    }
    /** Contactless AID → application version number, and whether contactless reading is on. */
    private final Map<String, String> contactlessAids = new LinkedHashMap<>();
    private boolean contactless;
    private final List<String> keys = new ArrayList<>();
    /** DOL type (00 amount, 01 online, 02 response, 03/04 contactless) → tags. */
    private final Map<Integer, List<Long>> dols = new HashMap<>();
    private int ksnCounter;
    private int atc = 0x0010;
    private final Random random = new Random();
    private String displayText = "";
    private int beeps;

    /** Values of the transaction in progress by tag; null when no card session is open. */
    private Map<Long, byte[]> session;
    private String ksn;

    /** Version text by file type, as the installed firmware reports it. */
    private final Map<String, String> versions = new HashMap<>();

    {
        versions.put("BOOT", "B 1.0.2");
        versions.put("CTRL", "C 2.3.1");
        versions.put("APP", "U 1.5.5");
    }
    private static final byte[] END_OF_DOWNLOAD = {0x60, 0x55, 0x55, 0x55, 0x55};
    /** The download under way: the file's CRC16 as announced, the image, its complete frames. */
    private int imageCrc = 0xFFFF;
    private byte[] image;
    private int framesDone;
    private boolean receiving;
    private int frame;
    private int inFrame;
    private byte[] firmware;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getDisplayText() {
        return displayText;
    }

    public int getBeeps() {
        return beeps;
    }

    public List<String> getAids() {
        return new ArrayList<>(aids.keySet());
    }

    public List<String> getContactlessAids() {
        return new ArrayList<>(contactlessAids.keySet());
    }

    public boolean isContactlessEnabled() {
        return contactless;
    }

    public int getKeyCount() {
        return keys.size();
    }

    /** The last firmware image installed, null before any. */
    public byte[] getFirmware() {
        return firmware;
    }

    /**
     * One command APDU in, the reply out.
     */
    public synchronized byte[] reply(byte[] command) {
        if (command.length > 0 && (command[0] & 0xFF) != 0xFF) {
            return download(command);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status;
        try {
            status = handle(command, out);
        } catch (RuntimeException e) {
            out.reset();
            status = 0x8E05;
        }
        if (status != SUCCESS) {
            out.reset();
        }
        out.write(status >> 8);
        out.write(status);
        return out.toByteArray();
    }

    private int handle(byte[] c, ByteArrayOutputStream out) {
        if (c.length < 5 || (c[0] & 0xFF) != 0xFF) {
            return INSTRUCTION_NOT_SUPPORTED;
        }
        int ins = c[1] & 0xFF, p1 = c[2] & 0xFF, p2 = c[3] & 0xFF;
        switch (ins) {
            case 0x00:
                if (p1 == 0x00) {
                    session = null;
                    return SUCCESS;
                }
                if (p1 == 0x01) {
                    write(out, version());
                    return SUCCESS;
                }
                if (p1 == 0x02) {
                    write(out, hex("010001010100000000000000000000"));
                    write(out, serialNumber.getBytes(StandardCharsets.US_ASCII));
                    return SUCCESS;
                }
                break;
            case 0x03:
                return readStripe(out);
            case 0x04:
                if (p2 == 0x00) {
                    displayText = "";
                }
                return SUCCESS;
            case 0x05:
                // charset, length, column, row, text
                displayText = new String(Arrays.copyOfRange(c, 7, 5 + (c[4] & 0xFF)), StandardCharsets.ISO_8859_1);
                return SUCCESS;
            case 0x08:
                return p2 == 0x00 ? SUCCESS : enterPin(p2 == 0x08, out);
            case 0x0A:
                beeps++;
                return SUCCESS;
            case 0x81:
                return emv(p1, p2, body(c), out);
            case 0x84:
                return encryptedDataStatus(out);
            case 0x85:
                write(out, hex(nextKsn()));
                return SUCCESS;
            case 0x88:
                if (p1 == 0x00) {
                    out.write(0x64);
                    return SUCCESS;
                }
                if (p1 == 0x01) {
                    write(out, new byte[72]);
                    return SUCCESS;
                }
                if (p1 == 0x02) {
                    contactless = p2 == 0x01;
                }
                return SUCCESS;
            case 0x89:
                return SUCCESS;
            default:
                break;
        }
        return INSTRUCTION_NOT_SUPPORTED;
    }

    /**
     * 80 asks for the download protocol; 70 CRC16 size announces a file and is answered with the
     * CRC16 and the count of complete frames of the image held, from which the host resumes when
     * the CRCs match; 06 42 starts the transfer: packets of [frame number, 80 on a frame's last
     * packet, 00] and up to 1024 bytes, 4096 bytes to a frame, only acknowledged; 60 55 55 55 55
     * ends it, answered 60 05 when the image is whole and its CRC16 is the one announced, and the
     * reader installs it.
     */
    private byte[] download(byte[] c) {
        if (receiving && c.length >= 4 && !Arrays.equals(c, END_OF_DOWNLOAD)) {
            int number = (c[0] & 0xFF) << 8 | (c[1] & 0xFF);
            if (number != frame) {
                frame = number;
                inFrame = 0;
            }
            System.arraycopy(c, 4, image, frame * 4096 + inFrame, c.length - 4);
            inFrame += c.length - 4;
            if ((c[2] & 0x80) != 0) {
                framesDone = frame + 1;
            }
            return null;
        }
        receiving = false;
        switch (c[0] & 0xFF) {
            case 0x80:
                return new byte[] {(byte) 0x80, 0x01};
            case 0x70:
                byte[] held = {0x70, (byte) (imageCrc >> 8), (byte) imageCrc, (byte) (framesDone >> 8), (byte) framesDone};
                int crc = (c[1] & 0xFF) << 8 | (c[2] & 0xFF);
                int size = (c[3] & 0xFF) << 24 | (c[4] & 0xFF) << 16 | (c[5] & 0xFF) << 8 | (c[6] & 0xFF);
                if (image == null || crc != imageCrc || size != image.length) {
                    imageCrc = crc;
                    image = new byte[size];
                    framesDone = 0;
                }
                return held;
            case 0x06:
                receiving = image != null && c[1] == 0x42;
                frame = -1;
                return receiving ? new byte[] {0x06, 0x42} : new byte[] {0x06, 0x00};
            case 0x60:
                boolean whole = image != null && framesDone * 4096 >= image.length && crc16(image) == imageCrc;
                if (whole) {
                    install(image);
                    image = null;
                    imageCrc = 0xFFFF;
                    framesDone = 0;
                }
                return new byte[] {0x60, (byte) (whole ? 0x05 : 0x00)};
            default:
                return new byte[] {(byte) (INSTRUCTION_NOT_SUPPORTED >> 8), (byte) INSTRUCTION_NOT_SUPPORTED};
        }
    }

    /** A UNS file: sub-file count at 18 and a 32-byte entry per sub-file from 128 (offset, length, version). */
    private void install(byte[] uns) {
        firmware = uns;
        int count = (uns[18] & 0xFF) | (uns[19] & 0xFF) << 8;
        for (int k = 0; k < count; k++) {
            int entry = 128 + 32 * k;
            int offset = (uns[entry] & 0xFF) | (uns[entry + 1] & 0xFF) << 8 | (uns[entry + 2] & 0xFF) << 16 | (uns[entry + 3] & 0xFF) << 24;
            versions.put(text(uns, offset, 16), text(uns, entry + 8, 24));
        }
    }

    private static String text(byte[] bytes, int offset, int length) {
        int end = offset;
        while (end < offset + length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, offset, end - offset, StandardCharsets.US_ASCII);
    }

    /** CRC-16, polynomial 1021, from FFFF. */
    private static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** Body of a command with a two-byte length after the header. */
    private static byte[] body(byte[] c) {
        int length = (c[4] & 0xFF) << 8 | (c[5] & 0xFF);
        return Arrays.copyOfRange(c, 6, 6 + length);
    }

    private int emv(int p1, int p2, byte[] body, ByteArrayOutputStream out) {
        switch (p1) {
            case 0x00: // submit AIDs (P2 02: contactless): count, then AID length, AID, version, flag, priority, label
                for (int i = 1, n = 0; n < (body[0] & 0xFF); n++) {
                    int length = body[i++] & 0xFF;
                    String aid = toHex(body, i, length);
                    i += length;
                    (p2 == 0x02 ? contactlessAids : aids).put(aid, toHex(body, i, 2));
                    i += 4;
                    i += 1 + (body[i] & 0xFF);
                }
                return SUCCESS;
            case 0x01:
                aids.clear();
                return SUCCESS;
            case 0x02: // RID, index, modulus length, modulus, exponent length, exponent
            case 0x03:
                String key = toHex(body, 0, 6);
                keys.remove(key);
                if (p1 == 0x02) {
                    keys.add(key);
                }
                return SUCCESS;
            case 0x04:
                keys.clear();
                return SUCCESS;
            case 0x06:
            case 0x24:
                return SUCCESS;
            case 0x07:
                List<Long> tags = new ArrayList<>();
                for (int i = 0; i < body.length; i++) {
                    long tag = body[i] & 0xFF;
                    if ((tag & 0x1F) == 0x1F) {
                        do {
                            tag = tag << 8 | (body[++i] & 0xFF);
                        } while ((body[i] & 0x80) != 0);
                    }
                    i++; // maximum length
                    tags.add(tag);
                }
                dols.put(p2, tags);
                return SUCCESS;
            case 0x10:
                return startTransaction(tlv(body), out);
            case 0x12:
                if (session == null) {
                    return NOT_VALID_AT_THIS_POINT;
                }
                return select(toHex(body, 0, body.length), out);
            case 0x13:
                return transactionData(tlv(body), out);
            case 0x15:
                return completeTransaction(tlv(body), out);
            case 0x16:
                session = null;
                return SUCCESS;
            default:
                return INSTRUCTION_NOT_SUPPORTED;
        }
    }

    private int startTransaction(Map<Long, byte[]> terminal, ByteArrayOutputStream out) {
        for (long tag : new long[] {0x5F2AL, 0x9CL, 0x9AL, 0x9F33L, 0x9F35L}) {
            if (!terminal.containsKey(tag)) {
                return MANDATORY_DATA_MISSING;
            }
        }
        session = new HashMap<>(terminal);
        session.put(0x9F37L, randomBytes(4));
        session.put(0x9F1EL, Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 8));
        session.put(0x95L, new byte[5]);
        session.put(0x9BL, new byte[2]);
        ksn = nextKsn();
        if (card == Card.CONTACTLESS) {
            return tap(out);
        }
        if (card == Card.STRIPE) {
            session.put(0x5AL, hex(PAN));
            out.write(2);
            String track1 = "%B" + PAN + "^" + HOLDER + "^" + EXPIRY.substring(0, 4) + STRIPE_SERVICE_CODE + "000000000000?";
            String track2 = ";" + PAN + "=" + EXPIRY.substring(0, 4) + STRIPE_SERVICE_CODE + "0000000000?";
            writeTrack(out, 1, track1.getBytes(StandardCharsets.US_ASCII));
            writeTrack(out, 2, track2.getBytes(StandardCharsets.US_ASCII));
            write(out, hex(Parameter.KSN.getTagString()));
            out.write(24);
            write(out, Arrays.copyOf(ksn.getBytes(StandardCharsets.US_ASCII), 24));
            byte[] encrypted = encrypt(track2.getBytes(StandardCharsets.US_ASCII));
            write(out, hex(Parameter.EncryptedTrack.getTagString()));
            out.write(encrypted.length);
            write(out, encrypted);
            return SUCCESS;
        }
        List<String> mutual = new ArrayList<>();
        int count = card == Card.CHIP ? 1 : APPLICATIONS.length;
        for (int i = 0; i < count; i++) {
            if (aids.containsKey(APPLICATIONS[i][0])) {
                mutual.add(APPLICATIONS[i][0]);
            }
        }
        if (mutual.isEmpty()) {
            session = null;
            return NO_MUTUAL_AIDS;
        }
        if (mutual.size() == 1) {
            return select(mutual.get(0), out);
        }
        out.write(1);
        out.write(mutual.size());
        for (String aid : mutual) {
            byte[] label = label(aid).getBytes(StandardCharsets.US_ASCII);
            out.write(aid.length() / 2);
            write(out, hex(aid));
            out.write(label.length);
            write(out, label);
            out.write(1);
        }
        return SUCCESS;
    }

    private int select(String aid, ByteArrayOutputStream out) {
        if (!aids.containsKey(aid) || label(aid) == null) {
            return AID_NOT_IN_LIST;
        }
        read(aid, aids.get(aid));
        return dolReply(0, 0x00, out);
    }

    /**
     * A contactless card tapped, when contactless reading is on and its application is among the
     * contactless AIDs: read at once, its GENERATE AC asks to go online.
     */
    private int tap(ByteArrayOutputStream out) {
        String aid = APPLICATIONS[0][0];
        if (!contactless || !contactlessAids.containsKey(aid)) {
            session = null;
            return NO_MUTUAL_AIDS;
        }
        read(aid, contactlessAids.get(aid));
        generateAc(0x80);
        return dolReply(4, 0x04, out);
    }

    /** The card's data, once the application aid (version as loaded) is selected. */
    private void read(String aid, String version) {
        session.put(0x4FL, hex(aid));
        session.put(0x84L, hex(aid));
        session.put(0x50L, label(aid).getBytes(StandardCharsets.US_ASCII));
        session.put(0x9F12L, label(aid).getBytes(StandardCharsets.US_ASCII));
        session.put(0x9F09L, hex(version));
        session.put(0x5AL, hex(PAN));
        session.put(0x5F20L, HOLDER.getBytes(StandardCharsets.US_ASCII));
        session.put(0x5F24L, hex(EXPIRY));
        session.put(0x5F25L, hex("200101"));
        session.put(0x5F34L, hex("01"));
        session.put(0x82L, hex("3C00"));
        session.put(0x8CL, hex("9F02069F03069F1A0295055F2A029A039C019F3704"));
        session.put(0x8EL, hex("00000000000000004203"));
        session.put(0x9F10L, hex("06010A03A00000"));
        session.put(0x57L, hex(PAN + "D" + EXPIRY.substring(0, 4) + "2010000000000F"));
    }

    private int transactionData(Map<Long, byte[]> terminal, ByteArrayOutputStream out) {
        if (session == null || !session.containsKey(0x4FL)) {
            return NOT_VALID_AT_THIS_POINT;
        }
        session.putAll(terminal);
        // Terminal risk management: the amount against the floor limit.
        long amount = Long.parseLong(toHex(value(0x9F02L), 0, 6));
        long floorLimit = terminal.containsKey(0x9F1BL) ? Long.parseLong(toHex(terminal.get(0x9F1BL), 0, 4), 16) : 0;
        if (amount > floorLimit) {
            session.get(0x95L)[3] |= (byte) 0x80;
        }
        boolean pinEntered = session.containsKey(Parameter.OnlinePINBlock.getTag());
        session.put(0x9F34L, hex(pinEntered ? "420300" : "1F0302"));
        session.put(Parameter.CVMOUTresult.getTag(), session.get(0x9F34L));
        session.put(0x9BL, new byte[] {(byte) (pinEntered ? 0x68 : 0x28), 0});
        generateAc(0x80);
        session.put(Parameter.TerminalDecisionafterGenerateAC.getTag(), hex("01"));
        return dolReply(1, 0x01, out);
    }

    private int completeTransaction(Map<Long, byte[]> terminal, ByteArrayOutputStream out) {
        if (session == null || !session.containsKey(0x9F26L)) {
            return NOT_VALID_AT_THIS_POINT;
        }
        session.putAll(terminal);
        boolean approved = Arrays.equals(value(Parameter.ResultofOnlineProcess.getTag()), hex("01")) && Arrays.equals(value(0x8AL), hex("3030"));
        generateAc(approved ? 0x40 : 0x00);
        session.get(0x9BL)[0] |= (byte) 0x80;
        session.put(Parameter.TerminalDecisionafterGenerateAC.getTag(), hex(approved ? "02" : "03"));
        return dolReply(2, 0x00, out);
    }

    /** A GENERATE AC: the card's counter, then a cryptogram over CDOL1 data, AIP and ATC. */
    private void generateAc(int cid) {
        atc++;
        session.put(0x9F36L, new byte[] {(byte) (atc >> 8), (byte) atc});
        session.put(0x9F27L, new byte[] {(byte) cid});
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long tag : new long[] {0x9F02L, 0x9F03L, 0x9F1AL, 0x95L, 0x5F2AL, 0x9AL, 0x9CL, 0x9F37L, 0x82L, 0x9F36L}) {
            write(data, value(tag));
        }
        data.write(cid);
        // Here the application cryptogram is just the first eight bytes of a SHA-256 digest over
        // the listed tag values and the CID, computed with no key. Under EMV, the card computes
        // its application cryptogram as a MAC under a key it shares with its issuer, so a host
        // holding real issuer keys could not verify this value.
        byte[] digest = digest("SHA-256", data.toByteArray());
        session.put(0x9F26L, Arrays.copyOf(digest, 8));
        session.put(0x98L, digest("SHA-1", data.toByteArray()));
    }

    private int enterPin(boolean withKsn, ByteArrayOutputStream out) {
        if (session == null || !session.containsKey(0x5AL)) {
            return NOT_VALID_AT_THIS_POINT;
        }
        // ISO 9564 format 0: PIN field XOR the 12 rightmost PAN digits before the check digit.
        byte[] pinField = hex(String.format("%02d%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(pin.length()));
        byte[] panField = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (pinField[i] ^ panField[i]);
        }
        // This stub enciphers the PIN block, like the track data, under the one fixed DATA_KEY in
        // ECB, whatever KSN it reports alongside. A reader that reports a KSN uses DUKPT, where
        // each KSN gives its own transaction key. Here decrypt() deciphers any block without
        // needing the KSN.
        block = encrypt(block);
        session.put(Parameter.OnlinePINBlock.getTag(), block);
        session.put(Parameter.OnlinePINSMID.getTag(), hex(ksn));
        write(out, block);
        if (withKsn) {
            write(out, hex(ksn));
        }
        return SUCCESS;
    }

    private int encryptedDataStatus(ByteArrayOutputStream out) {
        if (session == null || !session.containsKey(0x57L)) {
            out.write(0);
            return SUCCESS;
        }
        byte[] track = encrypt(value(0x57L));
        out.write(2);
        out.write(41);
        write(out, Arrays.copyOf(ksn.getBytes(StandardCharsets.US_ASCII), 41));
        write(out, hex(Parameter.EncryptedTrack.getTagString()));
        out.write(track.length);
        write(out, track);
        return SUCCESS;
    }

    /** Background swipe read: tracks shifted down by 0x20 (track 1) and 0x30 (track 2). */
    private int readStripe(ByteArrayOutputStream out) {
        if (card != Card.STRIPE) {
            return NO_BACKGROUND_DATA;
        }
        byte[] track1 = ("%B" + PAN + "^" + HOLDER + "^" + EXPIRY.substring(0, 4) + STRIPE_SERVICE_CODE + "?").getBytes(StandardCharsets.US_ASCII);
        byte[] track2 = (";" + PAN + "=" + EXPIRY.substring(0, 4) + STRIPE_SERVICE_CODE + "?").getBytes(StandardCharsets.US_ASCII);
        out.write(0);
        out.write(0);
        out.write(track1.length);
        for (byte b : track1) {
            out.write(b - 0x20);
        }
        out.write(0);
        out.write(0);
        out.write(track2.length);
        for (byte b : track2) {
            out.write(b - 0x30);
        }
        return SUCCESS;
    }

    /**
     * The first byte names the reply, then each DOL item: a fixed-length item padded to its
     * length, others, and all of a contactless DOL (03, 04), with a two-byte length first.
     */
    private int dolReply(int dolType, int replyType, ByteArrayOutputStream out) {
        List<Long> dol = dols.get(dolType);
        if (dol == null) {
            return DOL_NOT_CONFIGURED;
        }
        out.write(replyType);
        for (long tag : dol) {
            Parameter parameter = Parameter.getEnum(tag);
            byte[] v = value(tag);
            if (dolType >= 3 || parameter == null || parameter.isProprietary()
                    || parameter.isVariableLength() && parameter.getTagValueFormat() == ValueFormat.BINARY) {
                out.write(v.length >> 8);
                out.write(v.length);
                write(out, v);
            } else {
                write(out, pad(v, parameter));
            }
        }
        return SUCCESS;
    }

    private static byte[] pad(byte[] v, Parameter parameter) {
        int length = parameter.getMaxLegth();
        byte[] padded = new byte[length];
        if (parameter.getTagValueFormat() == ValueFormat.NUMERIC) {
            int n = Math.min(length, v.length);
            System.arraycopy(v, v.length - n, padded, length - n, n);
        } else {
            if (parameter.getTagValueFormat() == ValueFormat.COMPRESSED_NUMERIC) {
                Arrays.fill(padded, (byte) 0xFF);
            }
            System.arraycopy(v, 0, padded, 0, Math.min(length, v.length));
        }
        return padded;
    }

    private byte[] value(long tag) {
        byte[] v = session.get(tag);
        return v == null ? new byte[0] : v;
    }

    private static String label(String aid) {
        for (String[] application : APPLICATIONS) {
            if (application[0].equals(aid)) {
                return application[1];
            }
        }
        return null;
    }

    /** BER-TLV items of a command body. */
    static Map<Long, byte[]> tlv(byte[] body) {
        Map<Long, byte[]> items = new HashMap<>();
        for (int i = 0; i < body.length; ) {
            long tag = body[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = tag << 8 | (body[++i] & 0xFF);
                } while ((body[i] & 0x80) != 0);
            }
            int length = body[++i] & 0xFF;
            i++;
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = length << 8 | (body[i++] & 0xFF);
                }
            }
            items.put(tag, Arrays.copyOfRange(body, i, i + length));
            i += length;
        }
        return items;
    }

    private byte[] version() {
        byte[] block = new byte[190];
        put(block, 0, "RP750x");
        put(block, 16, String.format("%-21s%s", "BOOT", versions.get("BOOT")));
        put(block, 64, String.format("%-21s%s", "CTRL", versions.get("CTRL")));
        put(block, 112, String.format("%-21s%s", "APP", versions.get("APP")));
        put(block, 160, "EMV 4.3");
        put(block, 170, "KEY 01");
        put(block, 180, "PED 1.0");
        return block;
    }

    private String nextKsn() {
        return String.format(Locale.US, "FFFF9876543210E%05X", ++ksnCounter);
    }

    private static void writeTrack(ByteArrayOutputStream out, int id, byte[] track) {
        out.write(id);
        out.write(0);
        out.write(0);
        out.write(track.length >> 8);
        out.write(track.length);
        write(out, track);
    }

    static byte[] encrypt(byte[] data) {
        return cipher(Cipher.ENCRYPT_MODE, Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }

    /** Deciphers what the reader enciphered, as the acquirer holding its data key does. */
    static byte[] decrypt(byte[] data) {
        return cipher(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] cipher(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(DATA_KEY, 24), "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    private static void put(byte[] block, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, offset, bytes.length);
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
