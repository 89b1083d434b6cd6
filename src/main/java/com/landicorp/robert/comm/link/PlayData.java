/*
 * Holds one queued block of 16-bit PCM samples for PlayThread, plus two caller tags and a flag
 * asking for a completion message.
 */
package com.landicorp.robert.comm.link;

public class PlayData {
	public int tag1 = PlayThread.TAG_NONE;
	public int tag2 = PlayThread.TAG_NONE;
	public boolean bCallBack = false;
	public short[] data = null;

	public PlayData(PlayThread owner, short[] data) {
		
		this.data = data;
	}
}
