/*
 * Variant of PlayThread that takes blocks through playQueue.decrease(0L) without a count check,
 * and whose SuspendPlay interrupts the worker so a pending take returns and the suspend flag is
 * seen.
 */
package com.landicorp.robert.comm.link;

import com.landicorp.robert.comm.setting.CSetting;

public class PlayThreadEfficient extends PlayThread {

	public PlayThreadEfficient(CSetting cs) {
		super(cs);
	}

	@Override
	protected PlayData getPlayData() {
		PlayData playData = (PlayData) playQueue.decrease(0L);
		return playData;
	}

	@Override
	public boolean SuspendPlay() {
		synchronized (lockObject) {
			if (!bSuspend) {
				bSuspend = true;
				// 使线程退出阻塞状态，所在线程会退出PlayData的等待，然后重新进入ResumePlay
				this.interrupt();
			}
			synchronized (this) {
				
			}
			return true;
		}
	}

	@Override
	public boolean ResumePlay() {
		return super.ResumePlay();
	}

}
