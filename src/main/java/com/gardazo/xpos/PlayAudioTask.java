/*
 * Playback loop for a background thread. It pulls buffers from the kernel's
 * java_mobile_pull_audio_data and plays each one through the AudioTrack with play, write and stop
 * until engine.playStopped becomes true, then releases the track.
 */
package com.gardazo.xpos;

import android.media.AudioTrack;

/**
 * Plays audio data pulled from the kernel
 */
final class PlayAudioTask implements Runnable {

    private AudioTransport engine;
    private AudioTrack track;

    protected PlayAudioTask(AudioTransport transport, AudioTrack audioTrack) {
        engine = transport;
        track = audioTrack;
    }

    @Override
    public final void run() {
        try {
            // The flag is cleared on start, so only a stop set while the loop runs ends it. When
            // no data comes back, the flag is checked again at once.
            engine.playStopped = false;
            while (!engine.playStopped) {
                byte buffer[];
                if ((buffer = engine.kernel.java_mobile_pull_audio_data()) != null && buffer.length > 0) {
                    SdkLog.logDebug("play audio len = " + buffer.length);
                    track.play();
                    track.write(buffer, 0, buffer.length);
                    track.stop();
                }
            }
            track.release();
            SdkLog.logDebug("VposAudio: PlayAudioThread worker stopped");
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logDebug("VposAudio: PlayAudioThread Exception");
        }
        track = null;
    }
}
