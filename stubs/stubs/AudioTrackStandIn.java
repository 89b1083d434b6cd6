/*
 * Stands in for Android's AudioTrack playing 16-bit samples: Robolectric's ShadowAudioTrack has no
 * short write, so AudioTrack.write(short[]) played nothing and no listener heard it. This shadow
 * (give it to Robolectric with @Config(shadows = ...)) hands the shorts on as little-endian bytes
 * to the byte write, whose listeners (ShadowAudioTrack.addAudioDataListener) hear them; the byte
 * write is Robolectric's own.
 */
package stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class AudioTrackStandIn extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        for (int i = 0; i < sizeInShorts; i++) {
            bytes[2 * i] = (byte) audioData[offsetInShorts + i];
            bytes[2 * i + 1] = (byte) (audioData[offsetInShorts + i] >> 8);
        }
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
