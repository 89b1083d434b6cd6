/*
 * Stands in for the audio decoder of the native library landimposaudio, which is not in the tree
 * nor served: a Robolectric shadow of com.landicorp.robert.comm.decode.SquareDecode (give it to
 * Robolectric with @Config(shadows = ...)) whose a() decodes the square wave the link's encoder
 * (SquareEncode) plays: every bit boundary flips the level and a 1 flips again mid-bit. With the
 * contract DecodeDataStream gives it: first == 1 starts afresh, else the frame in progress carries
 * on from the last chunk; mDataPos always moves on; a whole frame puts its bits (0/1 bytes) into
 * mCommand and mCmdLength, leaves mDataPos just past the frame and returns 0; a chunk that runs out
 * first returns -1. The bit length comes from the decoder's mSamplePerBit. The line decoder, Line,
 * also serves the audio-jack reader stand-in.
 */
package stubs;

import com.landicorp.robert.comm.decode.SquareDecode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(SquareDecode.class)
public class SquareDecodeStandIn {

    @RealObject
    private SquareDecode decode;
    private Line line;

    @Implementation
    protected int a(SquareDecode.native_WaveData wave, int first, SquareDecode.native_Command command) {
        if (first == 1 || line == null) {
            line = new Line(ReflectionHelpers.<Integer>getField(decode, "mSamplePerBit"), command.mCommand.length);
        }
        int end = line.read(wave.mWaveData, wave.mDataPos, wave.mDataLength);
        if (end < 0) {
            wave.mDataPos = wave.mDataLength;
            return -1;
        }
        wave.mDataPos = end;
        System.arraycopy(line.bits(), 0, command.mCommand, 0, line.count());
        command.mCmdLength = line.count();
        return 0;
    }

    /**
     * The line decoder. It measures the runs between sign changes: about half a bit is half of a
     * 1, about a whole bit is a 0, under a third of a bit is noise. Eight 1s or more (the lead-in)
     * and then a 0 start a frame, whose bits begin with that 0; silence (or a flat line) of more
     * than two bits ends it. Noise, or a whole run where a 1's second half belongs, drops the
     * frame in progress.
     */
    public static final class Line {

        private final int samplesPerBit;
        private final byte[] bits;
        private int count;
        private boolean inFrame;
        private boolean half;
        private int lead;
        private int sign;
        private int run;

        public Line(int samplesPerBit, int capacity) {
            this.samplesPerBit = samplesPerBit;
            bits = new byte[capacity];
        }

        /**
         * Reads samples[from, to): the index just past the end of a frame, whose bits are then
         * bits()[0, count()), or -1 when the samples run out first.
         */
        public int read(short[] samples, int from, int to) {
            for (int i = from; i < to; i++) {
                int s = Integer.signum(samples[i]);
                if (s == sign) {
                    run++;
                } else {
                    edge();
                    sign = s;
                    run = 1;
                }
                if (inFrame && run > 2 * samplesPerBit) {
                    inFrame = false;
                    return i + 1;
                }
            }
            return -1;
        }

        private void edge() {
            boolean halfRun = run * 4 < samplesPerBit * 3;
            if (sign == 0 || run * 3 < samplesPerBit || run * 2 >= samplesPerBit * 3 || (inFrame && half && !halfRun)) {
                inFrame = false;
                lead = 0;
            } else if (!inFrame) {
                if (halfRun) {
                    lead++;
                } else if (lead >= 16) {
                    inFrame = true;
                    half = false;
                    count = 0;
                    bit(0);
                } else {
                    lead = 0;
                }
            } else if (!halfRun) {
                bit(0);
            } else {
                half = !half;
                if (!half) {
                    bit(1);
                }
            }
        }

        private void bit(int b) {
            if (count < bits.length) {
                bits[count++] = (byte) b;
            }
        }

        /** True while a frame is being read; count() then gives its bits so far. */
        public boolean inFrame() {
            return inFrame;
        }

        public byte[] bits() {
            return bits;
        }

        public int count() {
            return count;
        }
    }
}
