/*
 * Carries one message through the comm layer. It holds a type byte, a raw List payload, and a
 * frame number and last-frame flag that are set separately. The no-arg constructor creates type 65
 * with no data. setData can still attach a payload to a message of any type afterwards.
 */
package com.landicorp.liu.comm.api;

import java.util.List;

public class CommData {
	private byte type;
	private List data;
	private int frameNum;
	private boolean frameOver;
	
	
	public CommData(byte type, List data) {
		super();
		this.type = type;
		// ACK (65) and NACK (78) frames carry no data
		if(this.type==65 || this.type==78)
		{
			this.data=null;
		}
		else
		{
			this.data = data;
		}
	}

	public CommData() {
		super();
		this.type = 65;
		this.data = null;
	}
	
	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setData(List data) {
		this.data = data;
	}

	public List getData() {
		// The stored list is returned as is, so changes made through it affect this message.
		return (List) data;
	}
	public int getFrameNum() {
		return frameNum;
	}

	public void setFrameNum(int frameNum) {
		this.frameNum = frameNum;
	}

	public boolean isFrameOver() {
		return frameOver;
	}

	public void setFrameOver(boolean frameOver) {
		this.frameOver = frameOver;
	}
}
