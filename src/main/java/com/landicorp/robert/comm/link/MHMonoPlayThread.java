package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

/**
 * Mono variant of MHPlayThread: one channel, so the 0.2 s mute is not doubled and play times are
 * not halved.
 */
public class MHMonoPlayThread extends PlayThreadEfficient {
	protected static final float MUTE_TIME = (float) (0.2);

	public MHMonoPlayThread(CSetting setting) {
		super(setting);
	}

	@Override
	protected int lengthOfMuteData() {
		return (int) (m_sampleRate * MUTE_TIME);
	}
}
