/*
 * Moves bytes to and from a device over the phone's audio path. open starts one thread that plays
 * into an AudioTrack and one that records from the microphone, and the shared kernel object's
 * calls drive sending, receiving and status. write first runs a one-time parameter handshake
 * (configureDevice), then hands the bytes to the kernel and polls until status 3. Only after that
 * does read accept work: it polls the kernel for chunks until a complete 0x4D-headed frame has
 * arrived. The writeReady flag links write to read, and close or cancellation ends the polling
 * loops.
 */
package com.gardazo.xpos;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

public class AudioTransport extends CommunicationChannel {

    /**
     * This is the shared instance from A01Kernel.getInstance(); every init, send, receive and
     * status call in this class goes through it.
     */
    A01Kernel kernel = null;
    private boolean opened = false;
    /**
     * This is the lazily created single instance returned by getInstance.
     */
    private static AudioTransport instance = null;
    /**
     * Holds twice the AudioTrack minimum computed in open; the track itself is created with ten
     * times this value.
     */
    private int bufferSize;
    private AudioTrack audioTrack;
    private Thread playThread = null;
    private Thread recordThread = null;
    private AudioRecord audioRecord;
    private int recordBufferSize;
    /**
     * These flags are set true in close, and playStopped also on an open failure; volatile makes
     * the change visible to the worker threads without locking.
     */
    volatile boolean recordStopped = false;
    volatile boolean playStopped = false;
    /**
     * True only after write saw status 3 or configureDevice saw status 4; read refuses to wait for
     * a reply while it is false, and write clears it before every send.
     */
    private boolean writeReady = false;
    /**
     * Forces configureDevice on the next write; the constructor and each open set it, and a
     * successful handshake clears it.
     */
    private boolean needConfig = false;
    /**
     * Selects which paraConfigs row is sent during the handshake; it is 0 by default and 2 after
     * setAudioDecodeConfig sees vendor lge.
     */
    private int configIndex = 0;
    private byte[][] paraConfigs;
    /**
     * Checked on every pass of the configure and write polling loops so close can end them; open
     * clears it.
     */
    private volatile boolean cancelled;


    /**
     * Builds three fixed parameter rows for the kernel's configuration call and marks the device
     * as needing the handshake before its first write.
     */
    private AudioTransport() {
        paraConfigs = new byte[3][];

        paraConfigs[0] = new byte[]{(byte) 0x9, (byte) 0x1, (byte) 0x12, (byte) 0x1, (byte) 0x0, (byte) 0x7f, (byte) 0x20,
                (byte) 0x2, (byte) 0x9, (byte) 0x10};
        paraConfigs[1] = new byte[]{(byte) 0x9, (byte) 0x1, (byte) 0x12, (byte) 0x1, (byte) 0x1, (byte) 0x7f, (byte) 0x7f,
                (byte) 0x2, (byte) 0x9, (byte) 0x10};
        paraConfigs[2] = new byte[]{(byte) 0x12, (byte) 0x1, (byte) 0x24, (byte) 0x1, (byte) 0x0, (byte) 0x7f, (byte) 0x7f,
                (byte) 0x4, (byte) 0x12, (byte) 0x20};//lg

        cancelled = false;

        kernel = A01Kernel
                .getInstance();
        needConfig = true;
        configIndex = 0;
    }

    /**
     * Every caller shares this one object's threads, buffers and flags.
     */
    public static AudioTransport getInstance() {
        if (instance == null) {
            instance = new AudioTransport();
        }
        return instance;
    }

    /**
     * vendor must not be null because toLowerCase is called on it; "LGE" and "lge" both switch the
     * handshake to row 2, and other vendors leave configIndex as it is.
     */
    protected void setAudioDecodeConfig(String vendor, String model, byte[] configData) {
        SdkLog.logDebug("VposAudio: setAudioDecodeParaConfig");
        if (vendor.toLowerCase().equals("lge")) {
            SdkLog.logDebug("lge");
            configIndex = 2;
        }
    }

    /**
     * Returns true at once while already open. Otherwise it resets the kernel and flags, then
     * creates a 44.1 kHz mono 16-bit PCM track and recorder and starts a thread for each.
     */
    @Override
    public boolean open() {
        if (opened)
            return true;

        kernel
                .java_mobile_init();
        opened = true;
        writeReady = false;
        needConfig = true;
        cancelled = false;


        SdkLog.logDebug("VposAudio: open");
        try {

            int bufferSizeInBytes = AudioTrack.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Doubles the minimum; for example, a 3528-byte minimum gives bufferSize 7056 and a
            // track buffer of 70560 bytes.
            bufferSizeInBytes <<= 1;
            bufferSize = bufferSizeInBytes;

            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes * 10,
                    AudioTrack.MODE_STREAM);

            playThread = new Thread(new PlayAudioTask(this, audioTrack));
            playThread.start();


            recordBufferSize = AudioRecord.getMinBufferSize(44100,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            SdkLog.logDebug("startRecorder recBufSize=" + Integer.toString(recordBufferSize));

            // Each record chunk is at least 4096 bytes, and the AudioRecord buffer holds ten
            // chunks, so at the floor it is 40960 bytes.
            if (recordBufferSize < 4096)
                recordBufferSize = 4096;

            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                    AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    recordBufferSize * 10);


            recordThread = new Thread(new RecordAudioTask(this, audioRecord, recordBufferSize));
            recordThread.start();
            return true;
        } catch (Exception e) {
            SdkLog.logDebug("VposAudio: open Exception");
            e.printStackTrace();
            playStopped = true;
            if (playThread != null) {
                playThread.interrupt();
                playThread = null;
            }
            opened = false;
            return false;
        }
    }

    @Override
    public void close() {

        // Order matters: cancelled and quit are raised first so the polling loops stop. Then each
        // worker thread is flagged, interrupted and joined before its audio object reference is
        // dropped.
        SdkLog.logDebug("VposAudio: close");
        cancelled = true;
        setQuit(true);
        recordStopped = true;
        if (recordThread != null) {

            try {
                recordThread.interrupt();
                recordThread.join();
                recordThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        audioRecord = null;

        playStopped = true;
        if (playThread != null) {

            try {
                playThread.interrupt();
                playThread.join();
                playThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        audioTrack = null;

        opened = false;
    }

    /**
     * Returns an empty array when no successful write preceded it, quit is requested, a chunk
     * overflows the 2048-byte buffer, a frame length is invalid, or an exception occurs. Otherwise
     * it appends a kernel chunk every 500 ms until a whole frame is buffered and returns exactly
     * that frame.
     */
    @Override
    public byte[] read() {

        byte[] backByte;
        try {


            if (!writeReady) {
                SdkLog.logDebug("VposAudio: write error");

                backByte = new byte[0];
                return backByte;
            }

            int messagelen = 0;
            byte[] messagenHead = new byte[3];
            byte[] messageArr = new byte[2048];

            byte[] realbyte = null;


            int backlen = 0;

            int recDataLen = 0;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            SdkLog.logDebug("VposAudio: read >>>>" + getQuit());
            // Resets the kernel's receive side before polling starts.
            kernel.java_mobile_init_receive();

            while (true) {

                if (getQuit()) {
                    SdkLog.logDebug("VposAudio: read is need Quit");
                    backByte = new byte[0];
                    return backByte;
                }


                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if ((realbyte = kernel
                        .java_mobile_get_string()) != null && realbyte.length > 0) {
                    SdkLog.logDebug("read data: " + ByteUtils.bytesToHex(realbyte));
                    // A chunk that would not fit in the remaining space of the 2048-byte buffer is
                    // rejected rather than truncated.
                    if (realbyte.length > messageArr.length - backlen) {
                        SdkLog.logDebug("VposAudio: read data exceeds buffer");
                        backByte = new byte[0];
                        return backByte;
                    }
                    System.arraycopy(realbyte, 0, messageArr, backlen,
                            realbyte.length);
                    backlen += realbyte.length;
                } else {
                    // When no chunk is available, the kernel is told to keep receiving.
                    kernel
                            .java_mobile_conntinue_receive();
                }

                // a frame starts with 0x4D followed by a two-byte big-endian length
                if (backlen > 3 && messageArr[0] == 0x4D) {
                    SdkLog.logDebug("backlen = " + backlen);
                    System.arraycopy(messageArr, 0, messagenHead, 0, messagenHead.length);

                    // Byte 2 is read as unsigned and byte 1 is shifted into the high half;
                    // recDataLen adds the 3-byte header and one more byte. For example, header 4D
                    // 00 10 gives messagelen 16 and a 20-byte frame.
                    messagelen = messagenHead[2] >= 0
                            ? messagenHead[2]
                            : (256 + messagenHead[2]);

                    messagelen += (messagenHead[1] << 8);
                    SdkLog.logDebug("len = " + messagelen);
                    recDataLen = messagelen + 1 + 3;
                    // Byte 1 is signed, so a high bit there makes the length negative; oversized
                    // frames are rejected too, for example a declared 2045 gives 2049, above 2048.
                    if (messagelen < 0 || recDataLen > messageArr.length) {
                        SdkLog.logDebug("VposAudio: read invalid frame length");
                        backByte = new byte[0];
                        return backByte;
                    }
                }

                // recDataLen stays 0 until a header is parsed, so a partial header never ends the
                // loop; bytes past the frame are dropped by the copy below.
                if (recDataLen != 0) {
                    if (backlen >= recDataLen) {
                        break;
                    }
                }


            }

            byte[] backByteRight = new byte[recDataLen];

            System.arraycopy(messageArr, 0, backByteRight, 0, recDataLen);
            SdkLog.logDebug("[read(" + backByteRight.length + "):" + ByteUtils.bytesToHex(backByteRight) + "]");
            return backByteRight;
        } catch (Exception e) {
            // Any exception falls through to the empty-array result below.
            SdkLog.logDebug("VposAudio: read Exception");
        }
        backByte = new byte[0];
        return backByte;

    }

    /**
     * Sends the selected parameter row and polls kernel status every 100 ms, and status 4 sets
     * writeReady and succeeds. Each round allows 11 polls, and the row is resent after the first
     * two failed rounds. After three rounds (about 3.3 s), cancellation or an exception, it
     * returns false.
     */
    private boolean configureDevice() {
        SdkLog.logDebug("VposAudio: config>>>>>>>>>>>>>>>>>>>s");
        writeReady = false;
        try {

            kernel
                    .java_mobile_init();

            kernel
                    .java_mobile_para_cfg(paraConfigs[configIndex]);

            int state = 0;


            int sendTimesLen = 0;
            int sendField60TmesLen = 3;
            while (true) {
                if (sendField60TmesLen == 0) {
                    break;
                }

                if (cancelled) {
                    return false;
                }


                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                kernel
                        .java_mobile_get_string();


                state = kernel
                        .java_mobile_pull_status();

                if (state == 4) {
                    SdkLog.logDebug("VposAudio: config state = " + state);
                    writeReady = true;
                    return true;
                }


                if (sendTimesLen++ == 10) {
                    SdkLog.logDebug(
                            "VposAudio: config error time out");
                    sendTimesLen = 0;
                    sendField60TmesLen--;
                    if (sendField60TmesLen != 0) {
                        SdkLog.logDebug(
                                "VposAudio: config java_mobile_continue_send_data ");
                        kernel
                                .java_mobile_para_cfg(paraConfigs[configIndex]);
                    }
                }


            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Runs the handshake first when needConfig is set and abandons the write if it fails. It then
     * resets the kernel, queues the bytes and polls every 100 ms for status 3, which lets read
     * proceed. After each 11 fruitless polls the kernel is told to continue sending, for six
     * rounds (about 6.6 s).
     */
    @Override
    public void write(byte[] bytes) {

        SdkLog.logDebug("VposAudio: write>>>>>>>>>>>>>>>>");
        try {


            if (needConfig) {
                boolean isConfigOkey = configureDevice();
                if (!isConfigOkey) {
                    writeReady = false;
                    return;
                } else {
                    needConfig = false;
                }
            }


            // Cleared before sending, so a failed or cancelled write leaves read returning an
            // empty array.
            writeReady = false;

            kernel
                    .java_mobile_init();
            kernel
                    .java_mobile_send_data(bytes);

            SdkLog.logDebug("[write(" + bytes.length + "):" + ByteUtils.bytesToHex(bytes) + "]");

            int sendTimesLen = 0;
            int sendField60TmesLen = 6;


            int state = 0;


            while (true) {
                if (sendField60TmesLen == 0) {
                    break;
                }

                if (cancelled) {
                    return;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                kernel
                        .java_mobile_get_string();


                state = kernel
                        .java_mobile_pull_status();

                if (state == 3) {
                    SdkLog.logDebug("VposAudio: write state = " + state);
                    writeReady = true;
                    return;
                }


                if (sendTimesLen++ == 10) {
                    SdkLog.logDebug(
                            "VposAudio: write error time out");
                    sendTimesLen = 0;
                    sendField60TmesLen--;
                    if (sendField60TmesLen != 0) {
                        SdkLog.logDebug(
                                "VposAudio: write java_mobile_continue_send_data ");
                        kernel
                                .java_mobile_continue_send_data();
                    }
                }
            }
        } catch (Exception e) {
            SdkLog.logDebug("VposAudio: write Exception");
        }

        // Reached after the six rounds time out or an exception occurs, so the next read returns
        // empty.
        writeReady = false;
    }
}
