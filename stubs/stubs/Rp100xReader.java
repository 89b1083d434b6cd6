/*
 * Stands in for the application layer of an RP100x reader (its firmware), a stripe-only reader on
 * the rp150x audio link: it answers the swipe read (FF 03) with the card's track statuses, the
 * cardholder's name, the expiry, the first and last four digits of the PAN and track 2 enciphered
 * under the data key Rp750xReader and the gateway stand-in share, with a KSN that counts on at
 * each read; any other command is not supported. A reply is data and the status word (90 00).
 */
package stubs;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public class Rp100xReader {

    private int ksnCounter;

    /** One command in, the reply out. */
    public synchronized byte[] reply(byte[] command) {
        if (command.length < 5 || (command[0] & 0xFF) != 0xFF || command[1] != 0x03) {
            return new byte[] {(byte) (Rp750xReader.INSTRUCTION_NOT_SUPPORTED >> 8), (byte) Rp750xReader.INSTRUCTION_NOT_SUPPORTED};
        }
        String pan = Rp750xReader.PAN;
        byte[] track2 = (";" + pan + "=" + Rp750xReader.EXPIRY.substring(0, 4) + Rp750xReader.STRIPE_SERVICE_CODE + "?").getBytes(StandardCharsets.US_ASCII);
        byte[] encrypted = Rp750xReader.encrypt(track2);
        String ksn = String.format(Locale.US, "FFFF9876543210E%05X", ++ksnCounter);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // tracks 1 and 2 read, track 3 blank
        write(out, new byte[] {0, 0, 1, (byte) Rp750xReader.HOLDER.length()});
        write(out, (Rp750xReader.HOLDER + Rp750xReader.EXPIRY.substring(0, 4) + pan.substring(0, 4) + pan.substring(pan.length() - 4)).getBytes(StandardCharsets.US_ASCII));
        write(out, new byte[] {2, 41});
        write(out, Arrays.copyOf(ksn.getBytes(StandardCharsets.US_ASCII), 41));
        write(out, Rp750xReader.hex(Parameter.EncryptedTrack.getTagString()));
        out.write(encrypted.length);
        write(out, encrypted);
        write(out, new byte[] {(byte) 0x90, 0x00});
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
