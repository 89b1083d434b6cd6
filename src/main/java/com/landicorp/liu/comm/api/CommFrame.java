/*
 * Models one protocol frame and serialises it. Callers set each field separately. Both serialisers
 * then emit the same layout: stx, type, frame number high and low bytes, length high and low
 * bytes, data, LRC, etx, and finally the extension bytes after etx. Neither serialiser computes
 * the length or the LRC; both write whatever values were stored. frameNumber is an int, but only
 * its low 16 bits are written.
 */
package com.landicorp.liu.comm.api;

import java.util.ArrayList;
import java.util.List;

/**
 * CommFrame类用于解析或组织协议帧数据
 * 
 * 需要根据frameType判断有效数据位于frameData或是frameExtension
 */
public class CommFrame {
	private byte stx = 0; // 开始标识
	private byte etx = 0; // 结束标识
	private int frameNumber = 0; // 帧序号
	private short frameLength = 0; // 帧数据长度
	private byte frameType = 0; // 帧类型
	private byte frameLRC = 0; // 帧校验码
	private List frameData = null; // 帧数据区
	private List frameExtension = null; // 帧扩展数据

   /* 新建帧 */
	public CommFrame() {
		super();
		// 初始化
		stx = 0;
		etx = 0;
		frameNumber = 0;
		frameLength = 0;
		frameType = 0;
		frameLRC = 0;
		// frameExtension is not reset here; it keeps its null initializer.
		frameData = null;		
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public void setFrameNumber(int frameNumber) {
		this.frameNumber = frameNumber;
	}

	public short getFrameLength() {
		return frameLength;
	}

	public void setFrameLength(short frameLength) {
		this.frameLength = frameLength;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte frameLRC) {
		this.frameLRC = frameLRC;
	}

	public byte getSTX() {
		return stx;
	}

	public void setSTX(byte stx) {
		this.stx = stx;
	}

	public byte getETX() {
		return etx;
	}

	public void setETX(byte etx) {
		this.etx = etx;
	}

	public List getFrameExtension() {
		return frameExtension;
	}

	public void setFrameExtension(List frameExtension) {
		this.frameExtension = frameExtension;
	}

	public List getFrameData() {
		return frameData;
	}

	public void setFrameData(List frameData) {
		this.frameData = frameData;
	}
	
	/* 数据转为byte数组 */
	public byte[] toByteArray() {
		int totalSize = 0;
		if (frameExtension != null) {
			totalSize += frameExtension.size();
		}
		if (frameData != null) {
			totalSize += frameData.size();
		}

		// For example, 3 data bytes with no extension give an 11-byte array.
		totalSize += 8;// 8 means stx+frameType+frameNumber (2byte)+frameLength
						// (2byte)+ETX+frameLRC

		byte[] sendData = new byte[totalSize];
		int i = 0;
		sendData[i++] = stx;
		sendData[i++] = frameType;
		// Only the low two bytes are written. For example, 0x12345 is emitted as 0x23 then 0x45.
		sendData[i++] = (byte) (frameNumber >> 8);
		sendData[i++] = (byte) frameNumber;
		// The length is written as stored and is not checked against the size of frameData.
		sendData[i++] = (byte) (frameLength >> 8);
		sendData[i++] = (byte) frameLength;
		if (frameData != null) {
			for (int j = 0; j < frameData.size(); j++) {
				// Each element must be a Byte. Any other type throws ClassCastException, and a
				// null element throws NullPointerException on unboxing.
				sendData[i++] = (Byte) frameData.get(j);
			}
		}
		sendData[i++] = frameLRC;
		sendData[i++] = etx;
		if (frameExtension != null) {
			for (int j = 0; j < frameExtension.size(); j++) {
				// Extension bytes follow etx, outside the stx-to-etx section.
				sendData[i++] = (Byte) frameExtension.get(j);
			}
		}
		return sendData;
	}
		
	/* 数据转为List集合 */
	public List toByteList() {
		int totalSize = 0;
		if (frameExtension != null) {
			totalSize += frameExtension.size();
		}
		if (frameData != null) {
			totalSize += frameData.size();
		}

		totalSize += 8;// 8 means stx+frameType+frameNumber (2byte)+frameLength
						// (2byte)+ETX+frameLRC
		List sendDataList = new ArrayList(totalSize);
		// The byte fields are autoboxed, so the list holds Byte objects in the same order that
		// toByteArray writes them.
		sendDataList.add(stx);
		sendDataList.add(frameType);
		sendDataList.add((byte) (frameNumber >> 8));
		sendDataList.add((byte) frameNumber);
		sendDataList.add((byte) (frameLength >> 8));
		sendDataList.add((byte) frameLength);
		if (frameData != null) {
			sendDataList.addAll(frameData);
		}
		sendDataList.add(frameLRC);
		sendDataList.add(etx);
		if (frameExtension != null) {
			sendDataList.addAll(frameExtension);
		}
		
		return sendDataList;
	}

}
