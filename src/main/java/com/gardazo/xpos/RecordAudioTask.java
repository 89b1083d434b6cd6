/*
 * Recording loop for a background thread. It starts the AudioRecord, reads up to bufferSize bytes
 * at a time and passes each non-empty read to the kernel's java_mobile_decode_audio until another
 * thread sets engine.recordStopped. The recorder is stopped and released on both the normal and
 * the exception path, and the field is cleared afterwards.
 */
package com.gardazo.xpos;

import android.media.AudioRecord;

/**
 * Records audio input and passes it to the kernel decoder
 */
final class RecordAudioTask implements Runnable {

    private AudioTransport engine;
    private AudioRecord recorder;
    private int bufferSize;

    protected RecordAudioTask(AudioTransport transport, AudioRecord record, int size) {
        engine = transport;
        recorder = record;
        bufferSize = size;
    }

    @Override
    public final void run() {
        try {
            // Set in run, so it applies to the thread that runs the task.
            android.os.Process.setThreadPriority(-19);
            recorder.startRecording();
            // Cleared here, so setting recordStopped before the task starts does not stop it.
            engine.recordStopped = false;
            while (!engine.recordStopped) {
                byte[] tmpBuf = new byte[bufferSize];
                int numOfReadBytes = 0;

                numOfReadBytes = recorder.read(tmpBuf, 0, tmpBuf.length);
                // Zero and negative results, which AudioRecord uses for errors, are skipped. Each
                // positive read is copied into an array of exactly that length.
                if (numOfReadBytes > 0) {
                    byte[] bytes_pkg = new byte[numOfReadBytes];
                    System.arraycopy(tmpBuf, 0, bytes_pkg, 0, numOfReadBytes);
                    engine.kernel.java_mobile_decode_audio(bytes_pkg);
                }
            }
            recorder.stop();
            recorder.release();
            SdkLog.logDebug("VposAudio: RecorderThread worker stopped");
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logDebug("VposAudio: RecorderThread Exception");
            // stop is wrapped because it throws when recording never started, and release must
            // still run.
            try {
                recorder.stop();
            } catch (Exception ignored) {
            }
            recorder.release();
        }
        recorder = null;
    }
}
