// Stand-in for the audio-jack magstripe swiper (the device on the headset jack), under Robolectric.
// It "plugs in" with the sticky HEADSET_PLUG broadcast and the wired headset on, hears the tones com.bbpos.swiper plays
// through ShadowAudioTrack, and speaks into the microphone through ShadowAudioRecord: a swiped card
// packet, or its KSN, firmware version and battery voltage when a command tone ends. Packets close
// with their CRC8 (polynomial 0x07) and go out F2F coded at 16 samples a bit: 16 leading 0 bits, a
// 1 start bit, the bytes low bit first, then 0 bits to close the last one.
package stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

public final class SwiperStandIn implements ShadowAudioRecord.AudioRecordSource, ShadowAudioTrack.OnAudioDataWrittenListener {

    private static final int BIT_SAMPLES = 16;
    private static final short AMPLITUDE = 8000;
    /** A command ends with a tone whose half period is this many frames or more. */
    private static final int COMMAND_HALF_PERIOD = 40;
    /** Frames the swiper waits after a command before it answers (10 ms). */
    private static final int ANSWER_DELAY = 441;
    private static final int FORMAT_KSN_WITH_FIRM_VER_AND_BATT_VOL = 4;

    private final Context context;
    private final byte[] ksn;
    private final byte[] firmwareVersion;
    private final int batteryMillivolts;

    private long position;
    private long replyAt;
    private short[] reply = new short[0];

    /** ksn: 10 bytes; firmwareVersion: major, minor, patch. */
    public SwiperStandIn(Context context, byte[] ksn, byte[] firmwareVersion, int batteryMillivolts) {
        this.context = context;
        this.ksn = ksn;
        this.firmwareVersion = firmwareVersion;
        this.batteryMillivolts = batteryMillivolts;
    }

    public void plugIn() {
        ShadowAudioRecord.setSource(this);
        ShadowAudioTrack.addAudioDataListener(this);
        headsetPlug(1);
    }

    public void unplug() {
        headsetPlug(0);
        ShadowAudioTrack.removeAudioDataListener(this);
        ShadowAudioRecord.clearSource();
    }

    /** The card goes through the slot now: the packet (CRC added here) reaches the microphone. */
    public synchronized void swipe(byte[] packet) {
        replyAt = position;
        reply = f2f(withCrc(packet));
    }

    @SuppressWarnings("deprecation")
    private void headsetPlug(int state) {
        Intent intent = new Intent(AudioManager.ACTION_HEADSET_PLUG);
        intent.putExtra("state", state);
        intent.putExtra("microphone", state);
        context.sendStickyBroadcast(intent);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        synchronized (this) {
            for (int i = 0; i < sizeInShorts; i++, position++) {
                long n = position - replyAt;
                audioData[offsetInShorts + i] = n >= 0 && n < reply.length ? reply[(int) n] : 0;
            }
        }
        if (isBlocking) {
            // a blocking read waits for its samples; a token wait keeps the reader from spinning
            try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        return sizeInShorts;
    }

    /** 8-bit stereo from com.bbpos.swiper: the left channel decides. */
    @Override
    public void onAudioDataWritten(AudioTrack audioTrack, byte[] audioData, AudioFormat format) {
        int frames = audioData.length / 2;
        if (frames < 2 || !endsWithCommandTone(audioData, frames)) {
            // paces the looping power tone, as a real track's write would
            try { Thread.sleep(1); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return;
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(FORMAT_KSN_WITH_FIRM_VER_AND_BATT_VOL);
        packet.write(ksn, 0, ksn.length);
        packet.write(firmwareVersion, 0, firmwareVersion.length);
        packet.write(batteryMillivolts >> 8);
        packet.write(batteryMillivolts);
        synchronized (this) {
            replyAt = position + frames + ANSWER_DELAY;
            reply = f2f(withCrc(packet.toByteArray()));
        }
    }

    /** The last whole run of one sign before the final (maybe cut) run is a command tone half. */
    private static boolean endsWithCommandTone(byte[] audioData, int frames) {
        int i = frames - 1;
        boolean high = (audioData[2 * i] & 0xFF) >= 128;
        while (i >= 0 && ((audioData[2 * i] & 0xFF) >= 128) == high) i--;
        int end = i;
        while (i >= 0 && ((audioData[2 * i] & 0xFF) >= 128) != high) i--;
        return i >= 0 && end - i >= COMMAND_HALF_PERIOD;
    }

    private static byte[] withCrc(byte[] packet) {
        byte[] out = new byte[packet.length + 1];
        System.arraycopy(packet, 0, out, 0, packet.length);
        int crc = 0;
        for (byte b : packet) {
            crc ^= b & 0xFF;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
        }
        out[packet.length] = (byte) crc;
        return out;
    }

    private static short[] f2f(byte[] data) {
        int bits = 16 + 1 + data.length * 8 + 4;
        short[] out = new short[bits * BIT_SAMPLES];
        int level = -AMPLITUDE;
        for (int b = 0; b < bits; b++) {
            int i = b - 17;
            int bit = b == 16 ? 1 : i >= 0 && i < data.length * 8 ? (data[i / 8] >> (i % 8)) & 1 : 0;
            level = -level;
            for (int n = 0; n < BIT_SAMPLES; n++) {
                if (bit == 1 && n == BIT_SAMPLES / 2) level = -level;
                out[b * BIT_SAMPLES + n] = (short) level;
            }
        }
        return out;
    }
}
