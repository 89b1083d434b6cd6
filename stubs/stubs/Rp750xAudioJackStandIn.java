/*
 * Stand-in for an RP750x card reader on the phone's audio jack, the device that
 * com.landicorp.emv.comm.api.AudioJackManager talks to, under Robolectric (with AudioTrackStandIn
 * and SquareDecodeStandIn as shadows). Made, it is plugged in: the wired headset is on, and once
 * the SDK has registered a receiver for HEADSET_PLUG (other than the audio link's own) it sends the
 * plug (state 1) as a sticky broadcast. Robolectric hands a sticky broadcast to a receiver
 * registered later inside registerReceiver, before the reader has set itself initialized, where
 * Android posts it to the main thread; so the stand-in posts the plug on the main looper to each
 * receiver registered after it plugged in (a reader initialized again, or the next one that
 * auto-detection tries). It hears the host's frames through ShadowAudioTrack, decodes them with
 * SquareDecodeStandIn's line decoder and speaks its own into ShadowAudioRecord, coded as the host
 * codes them (SquareEncode). Link
 * frames are 02 | type | number | length | data | LRC | 03, or 17 (ETB) when more follow; the LRC
 * of a last frame covers the whole series. It acknowledges each 'D' frame with 'A' numbered one
 * past it and answers a whole 'D' command (once, however often it is sent) with its reply as 'D'
 * frames of the length agreed in the 'P' handshake; it answers 'P', 'C' (cancel) and 'S'
 * (shutdown) with the same type, dropping what it has not yet said. Its own frames are numbered
 * on from the handshake, 8 past the last. The reply payload comes from the reader's application
 * layer (setApplication, as over Bluetooth; default echo; null: no reply). The microphone gives
 * silence at the sample rate, a frame in its own play time, and the rest of the host's read at
 * once after a frame. With Rp750xReader it also plays the RP350x and the RP170c, which share the
 * link; made with rp150x true it plays the RP100x's link, whose host frames are MH-coded after a
 * wake tone (its replies are coded as the others'), with Rp100xReader as the application layer.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.landicorp.robert.comm.control.CCommControllerEx;
import com.landicorp.robert.comm.encode.SquareEncode;
import com.landicorp.robert.comm.setting.CSetting;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class Rp750xAudioJackStandIn implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {

    private static final int RATE = 44100;
    private static final int SAMPLES_PER_BIT = RATE / 3675;
    /** Silence the microphone gives at a time: 10 ms. */
    private static final int SLICE = RATE / 100;

    private final Application application = RuntimeEnvironment.getApplication();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SquareEncode encode = new SquareEncode(new CSetting());
    private final SquareDecodeStandIn.Line line = new SquareDecodeStandIn.Line(SAMPLES_PER_BIT, 10240);
    private volatile Function<byte[], byte[]> reader = Function.identity();
    private boolean heard;
    private int frameLength = 256;
    private int number;
    private int lastData = -1;
    private final List<byte[]> parts = new ArrayList<>();
    private int partNumber;
    private short[] speech = new short[0];
    private int said;
    private volatile WakeToneLine woken;
    private final Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
    /** Registrations that have had the plug (Wrapper keeps Object's identity equality). */
    private final Set<ShadowApplication.Wrapper> plugged = new HashSet<>();

    /** Plugs the reader into the audio jack. */
    @SuppressWarnings("deprecation")
    public Rp750xAudioJackStandIn() {
        ((AudioManager) application.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener(this);
        main.post(this::plugWhenWatched);
    }

    /**
     * Plugs in the reader of the rp150x link (the RP100x's) when rp150x is true: it hears the
     * host's frames MH-coded after a wake tone (WakeToneLine) and speaks as the others do.
     */
    public Rp750xAudioJackStandIn(boolean rp150x) {
        this();
        woken = rp150x ? new WakeToneLine() : null;
    }

    /** The application layer: reply payload for a command payload (null: no reply). */
    public void setApplication(Function<byte[], byte[]> application) {
        reader = application;
    }

    @SuppressWarnings("deprecation")
    private void plugWhenWatched() {
        for (final ShadowApplication.Wrapper receiver : shadowOf(application).getRegisteredReceivers()) {
            // the audio link's own receiver (a calibration opens the link) does not open the reader
            if (receiver.getIntentFilter().hasAction(Intent.ACTION_HEADSET_PLUG) && !(receiver.getBroadcastReceiver() instanceof CCommControllerEx.HeadsetPlugReceiver)
                    && plugged.add(receiver)) {
                if (plugged.size() == 1) {
                    application.sendStickyBroadcast(plug);
                    plugged.addAll(shadowOf(application).getRegisteredReceivers());
                } else {
                    main.post(() -> receiver.getBroadcastReceiver().onReceive(application, plug));
                }
            }
        }
        main.postDelayed(this::plugWhenWatched, 10);
    }

    /** The host's 16-bit samples, little-endian. */
    @Override
    public synchronized void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        short[] samples = new short[audioData.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((audioData[2 * i] & 0xFF) | audioData[2 * i + 1] << 8);
        }
        if (woken != null) {
            hearWoken(samples);
            return;
        }
        // A frame is taken as soon as its bytes are in (the silence after it comes with the
        // host's next write), and once only.
        for (int at = 0; at < samples.length; ) {
            int end = line.read(samples, at, samples.length);
            if (!heard && (end >= 0 || line.inFrame())) {
                heard = frame(bytes(line.bits(), line.count()));
            }
            if (end < 0) {
                break;
            }
            heard = false;
            at = end;
        }
    }

    /** Bytes of the whole 11-bit groups (0 start, 8 data bits low first, parity, 1 stop). */
    private static byte[] bytes(byte[] bits, int count) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 11 <= count && bits[i] == 0 && bits[i + 10] == 1; i += 11) {
            int b = 0;
            for (int k = 0; k < 8; k++) {
                b |= bits[i + 1 + k] << k;
            }
            out.write(b);
        }
        return out.toByteArray();
    }

    /** Handles the frame at the head of the bytes; false while it is not whole. */
    private boolean frame(byte[] in) {
        if (in.length < 8) {
            return false;
        }
        int length = (in[4] & 0xFF) << 8 | (in[5] & 0xFF);
        if (in.length < length + 8) {
            return false;
        }
        int type = in[1];
        int num = (in[2] & 0xFF) << 8 | (in[3] & 0xFF);
        byte[] data = Arrays.copyOfRange(in, 6, 6 + length);
        boolean last = in[length + 7] == 0x03;
        if (in[0] != 0x02 || !last && in[length + 7] != 0x17 || type == 'A' || type == 'N') {
            return true;
        }
        if (parts.isEmpty() || num != partNumber) {
            if (num != partNumber + 1) {
                parts.clear();
            }
            if (!last) {
                parts.add(data);
                partNumber = num;
            }
        }
        if (!last) {
            say('A', num + 1, new byte[0]);
            return true;
        }
        int first = num - parts.size();
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            joined.write(part, 0, part.length);
        }
        parts.clear();
        joined.write(data, 0, data.length);
        byte[] command = joined.toByteArray();
        if (lrc(type, first, command) != in[length + 6]) {
            say('N', num + 1, new byte[0]);
        } else if (type == 'P' || type == 'C' || type == 'S') {
            // what is left unsaid is dropped; a handshake starts a new link: the frame length
            // agreed, numbering from the start
            said = speech.length;
            if (type == 'P' && command.length >= 10) {
                frameLength = (command[8] & 0xFF) << 8 | (command[9] & 0xFF);
                number = 0;
                lastData = -1;
            }
            reply(type, new byte[0]);
        } else if (type == 'D') {
            say('A', num + 1, new byte[0]);
            if (num != lastData) {
                lastData = num;
                byte[] answer = reader.apply(command);
                if (answer != null) {
                    reply('D', answer);
                }
            }
        }
        return true;
    }

    /** LRC of a series of frames: its type, first number, every data byte and the total length. */
    private static byte lrc(int type, int first, byte[] data) {
        int lrc = type ^ first >> 8 ^ first ^ data.length >> 8 ^ data.length;
        for (byte b : data) {
            lrc ^= b;
        }
        return (byte) lrc;
    }

    /** Sends a reply in frames of the agreed length, numbered on from the reader's last. */
    private void reply(int type, byte[] data) {
        int count = Math.max(1, (data.length + frameLength - 1) / frameLength);
        for (int i = 0; i < count; i++) {
            byte[] part = Arrays.copyOfRange(data, i * frameLength, Math.min(data.length, (i + 1) * frameLength));
            boolean last = i == count - 1;
            say(type, number + i, part, last, last ? lrc(type, number, data) : lrc(type, number + i, part));
        }
        number = (number + count + 7) & 0xFFFF;
    }

    private void say(int type, int num, byte[] data) {
        say(type, num, data, true, lrc(type, num, data));
    }

    /** Speaks one frame, then three bits of silence. */
    private void say(int type, int num, byte[] data, boolean last, byte lrc) {
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x02;
        frame[1] = (byte) type;
        frame[2] = (byte) (num >> 8);
        frame[3] = (byte) num;
        frame[4] = (byte) (data.length >> 8);
        frame[5] = (byte) data.length;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[data.length + 6] = lrc;
        frame[data.length + 7] = (byte) (last ? 0x03 : 0x17);
        short[] wave = new short[encode.LengthOfEncodeData(frame) + 3 * SAMPLES_PER_BIT];
        encode.EncodeData(wave, 0, frame, frame.length);
        short[] more = Arrays.copyOfRange(speech, said, speech.length + wave.length);
        System.arraycopy(wave, 0, more, speech.length - said, wave.length);
        speech = more;
        said = 0;
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        int spoken;
        synchronized (this) {
            spoken = Math.min(sizeInShorts, speech.length - said);
            System.arraycopy(speech, said, audioData, offsetInShorts, spoken);
            said += spoken;
        }
        int size = spoken > 0 ? sizeInShorts : Math.min(sizeInShorts, SLICE);
        Arrays.fill(audioData, offsetInShorts + spoken, offsetInShorts + size, (short) 0);
        try {
            Thread.sleep(Math.max(spoken, SLICE) * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** As onAudioDataWritten, for the rp150x link's frames. */
    private void hearWoken(short[] samples) {
        for (int at = 0; at < samples.length; ) {
            int end = woken.read(samples, at, samples.length);
            if (!heard && (end >= 0 || woken.headSeen())) {
                heard = frame(woken.bytes());
            }
            if (end < 0) {
                break;
            }
            heard = false;
            at = end;
        }
    }

    /**
     * The rp150x link's host line code (MH): a wake tone and 64 0-bits, the head byte C9, the
     * packet's bytes high bit first and 64 0-bits. A 0 is half a sine cycle, a 1 a whole one: the
     * level near a bit's end is the opposite of that near its start for a 0, the same for a 1. The
     * bit length is the spacing of the lead's zero crossings (one a bit); silence ends a frame.
     */
    static final class WakeToneLine {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private long n;
        private int sign;
        private long crossing;
        private int run;
        private int lead;
        /** Samples a bit; 0 while the lead is looked for. */
        private int width;
        private long bitStart;
        private int first;
        private boolean head;
        private int shift;
        private int bits;

        /** Reads samples[from, to): the index just past a frame's end, or -1 when they run out first. */
        int read(short[] samples, int from, int to) {
            for (int i = from; i < to; i++, n++) {
                int s = Integer.signum(samples[i]);
                if (width == 0) {
                    if (s != 0 && s != sign) {
                        int spacing = (int) (n - crossing);
                        lead = sign != 0 && spacing > 1 && Math.abs(spacing - run) <= 1 ? lead + 1 : 0;
                        run = spacing;
                        crossing = n;
                        sign = s;
                        if (lead >= 16) {
                            width = run;
                            bitStart = n - (width + 1) / 2 + width;
                            head = false;
                            shift = 0;
                        }
                    }
                    continue;
                }
                long at = n - bitStart;
                if (at == width / 8) {
                    first = s;
                } else if (at == width * 7 / 8) {
                    if (s == 0 || first == 0) {
                        width = 0;
                        lead = 0;
                        sign = 0;
                        if (head) {
                            head = false;
                            n++;
                            return i + 1;
                        }
                        continue;
                    }
                    shift = shift << 1 | (s == first ? 1 : 0);
                    if (!head && (shift & 0xFF) == 0xC9) {
                        head = true;
                        out.reset();
                        bits = 0;
                    } else if (head && ++bits == 8) {
                        out.write(shift);
                        bits = 0;
                    }
                }
                if (at == width - 1) {
                    bitStart += width;
                }
            }
            return -1;
        }

        boolean headSeen() {
            return head;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
