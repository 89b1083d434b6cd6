/*
 * A playback thread variant that opens a stereo 16-bit AudioTrack and scales its sizes to match:
 * the mute block is doubled and the reported play times are halved. The sample rate, buffer sizes
 * and track are fields inherited from PlayThreadEfficient.
 */
package com.landicorp.robert.comm.link;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.landicorp.robert.comm.setting.CSetting;

public class MHPlayThread extends PlayThreadEfficient {
	/**
	 * Silence length in seconds.
	 */
	protected static final float MUTE_TIME = (float) (0.2);

	public MHPlayThread(CSetting setting) {
		super(setting);
	}

	@Override
	protected boolean initForAudioTrack() {
		try {
			// The track buffer is m_playBufRate times the platform minimum for this rate and
			// format; any exception, or a track not in STATE_INITIALIZED, returns false.
			playBufSize = AudioTrack.getMinBufferSize(m_sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					m_sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, m_playBufRate
							* playBufSize, AudioTrack.MODE_STREAM);

			if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
				return false;
			}
		} catch (Exception e) {
			Log.e("MHPlayThread", "MHPlayThread : initForAudioTrack exception...");
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	protected int lengthOfMuteData() {
		// Samples for 0.2 s on two channels, e.g. 44100 × 0.2 × 2 = 17640 shorts.
		return (int) (m_sampleRate * MUTE_TIME * 2);
	}

	@Override
	protected int lengthOfEncodeData(byte[] byteData) {
		return super.lengthOfEncodeData(byteData);
	}

	@Override
	public int PlayTime(byte[] byteData) {
		// Both overloads return half the parent's value, and integer division rounds down.
		return super.PlayTime(byteData) / 2;
	}

	@Override
	public int PlayTime(short[] moduleData) {
		return super.PlayTime(moduleData) / 2;
	}

}
