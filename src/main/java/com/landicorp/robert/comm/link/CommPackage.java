/*
 * Builds and parses frames of the form STX, type, 16-bit frame number, 16-bit data length, data,
 * LRC, and then ETX for the last frame or ETB when more follow, with multi-byte fields high byte
 * first. Building sets the fields and packData together. Parsing sets the fields and records a
 * status in lastError, but leaves packData unset until rePackData runs. The LRC is the XOR of
 * every byte from the type through the data.
 */
package com.landicorp.robert.comm.link;

public class CommPackage {
	// ==============通讯包定义===============================================================
	public static final int FRAME_SUCCESS = 0;
	public static final int FRAME_STX_ERROR = -1;
	public static final int FRAME_LENGTH_ERROR = -2;
	public static final int FRAME_TYPE_ERROR = -3;
	public static final int FRAME_LRC_ERROR = -4;
	public static final int FRAME_ETX_ERROR = -5;
	public static final int FRAME_IGNORE_ERROR = -6;
	public static final int FRAME_NUMBER_ERROR = -7;
	public static final int FRAME_PROTOCOL_ERROR = -8;
	public static final int FRAME_DATA_ERROR = -9;
	public static final int FRAME_NOT_OVER = -10;
	public static final int FRAME_REPEAT = -11;

	/**
	 * These bit-level codes reuse the numbers of the frame codes above, e.g. -6 is both
	 * FRAME_IGNORE_ERROR and BIT_LENGTH_ERROR, so a code is only meaningful alongside its source.
	 */
	public static final int BIT_LENGTH_ERROR = -6;
	public static final int BIT_INVAILEDCHAR_ERROR = -7;
	public static final int BIT_STX_ERROR = -8;
	public static final int BIT_LRC_ERROR = -9;
	public static final int BIT_ETX_ERROR = -10;
	public static final int BIT_INVALID_DATA = -11;

	public static final byte STX = 0x02;
	public static final byte ETB = 0x17;
	public static final byte ETX = 0x03;
	public static final byte ACK = 'A';
	public static final byte NAK = 'N';
	public static final byte DATA = 'D';
	public static final byte PARAMATER = 'P';
	public static final byte CANCEL = 'C';
	public static final byte SHUTDOWN = 'S';
	public static final byte MESSAGE = 'M';
	/**
	 * The same seven types that analyseCommData accepts.
	 */
	public static final byte[] COMMPACKTYPE = { 'A', 'N', 'D', 'P', 'C', 'S',
			'M' };

	/**
	 * XORs length bytes from start and stops early at the end of the array; e.g. 0x01, 0x02, 0x03
	 * gives 0x00, and an empty range gives 0.
	 */
	public static byte CalcLRC(byte[] data, int start, int length) {
		byte byteLRC = 0;
		int end = start + length;
		for (int i = start; i < data.length && i < end; i++) {
			byteLRC ^= data[i];
		}
		return byteLRC;
	}

	// ===========通讯包数据================================================
	private byte stx = STX;
	private byte etx = 0;
	private short frameNumber = 0;
	private int frameLength = 0;
	private byte frameType = 0;
	private byte frameLRC = 0;
	private byte[] frameData = null;
	private byte[] packData = null;
	private int lastError = FRAME_SUCCESS;

	// =============构造函数====================================================
	public CommPackage() {
	}

	/**
	 * Builds a frame to send; isLast chooses ETX over ETB.
	 */
	public CommPackage(byte[] frameData, byte frameType, short frameNumber,
			boolean isLast) {
		createCommPack(frameData, frameType, frameNumber, isLast);
	}

	/**
	 * Parses a received frame. Check GetLastError before using the getters, because fields are set
	 * only up to the check that fails.
	 */
	public CommPackage(byte[] data) {
		this.lastError = analyseCommData(data);
	}

	public int GetLastError() {
		return lastError;
	}

	/**
	 * Worked example: type 'D' (0x44), number 1, data {0x10}, last. LRC = 0x44 ^ 0x00 ^ 0x01 ^
	 * 0x00 ^ 0x01 ^ 0x10 = 0x54, giving the 8 + 1 byte packet 02 44 00 01 00 01 10 54 03.
	 */
	protected byte[] createCommPack(byte[] frameData, byte frameType,
			short frameNumber, boolean isLast) {
		int index = 0;

		this.frameType = frameType;
		this.frameNumber = frameNumber;

		if (frameData != null) {
			// The caller's array is kept by reference, not copied.
			this.frameData = frameData;
			this.frameLength = (short) (this.frameData.length);
		} else {
			this.frameData = null;
			this.frameLength = 0;
		}

		if (isLast) {
			this.etx = ETX;
		} else {
			this.etx = ETB;
		}

		this.frameLRC = 0;
		this.frameLRC ^= frameType;
		this.frameLRC ^= (this.frameNumber >> 8) & 0xFF;
		this.frameLRC ^= this.frameNumber & 0xFF;
		this.frameLRC ^= (this.frameLength >> 8) & 0xFF;
		this.frameLRC ^= this.frameLength & 0xFF;

		if (this.frameData != null) {
			this.frameLRC ^= CalcLRC(this.frameData, 0, this.frameData.length);
		}

		// The 8 framing bytes are STX, type, two number bytes, two length bytes, LRC and ETX/ETB.
		this.packData = new byte[8 + this.frameLength];

		this.packData[index++] = this.stx;
		this.packData[index++] = this.frameType;
		this.packData[index++] = (byte) (this.frameNumber >> 8);
		this.packData[index++] = (byte) this.frameNumber;
		this.packData[index++] = (byte) (this.frameLength >> 8);
		this.packData[index++] = (byte) this.frameLength;

		if (this.frameData != null) {
			System.arraycopy(this.frameData, 0, this.packData, index,
					this.frameData.length);
			index += this.frameData.length;
		}

		this.packData[index++] = this.frameLRC;
		this.packData[index] = this.etx;

		return this.packData;
	}

	/**
	 * Returns a FRAME_* status; scanning for the first STX byte skips any bytes before it.
	 */
	protected int analyseCommData(byte[] data) {
		int index = -1;
		int i = 0;

		for (i = 0; i < data.length; i++) {
			if (data[i] == STX) {
				index = i;
				break;
			}
		}

		if (index < 0) {
			return FRAME_STX_ERROR;
		}

		// The smallest frame, with empty data, is 8 bytes from STX.
		if (data.length < index + 8) {
			return FRAME_LENGTH_ERROR;
		}

		this.stx = data[index++];

		int nStartOfCheck = index;
		this.frameType = data[index++];
		if (this.frameType != ACK && this.frameType != NAK
				&& this.frameType != DATA && this.frameType != PARAMATER
				&& this.frameType != CANCEL && this.frameType != SHUTDOWN
				&& this.frameType != MESSAGE) {

			return FRAME_TYPE_ERROR;
		}

		this.frameNumber = (short) ((data[index++] << 8) & 0xFF00);
		this.frameNumber |= (short) (data[index++] & 0x00FF);

		// The (short) casts make a length whose high byte is 0x80 or above negative, so lengths
		// over 32767 are rejected just below.
		this.frameLength = (short) ((data[index++] << 8) & 0xFF00);
		this.frameLength |= (short) (data[index++] & 0x00FF);

		if (this.frameLength < 0) {
			return FRAME_LENGTH_ERROR;
		}

		// After the header there must be frameLength data bytes plus the LRC and terminator bytes.
		if (this.frameLength + index + 2 > data.length) {
			return FRAME_LENGTH_ERROR;
		}

		this.frameData = new byte[this.frameLength];

		System.arraycopy(data, index, this.frameData, 0, this.frameLength);

		index += this.frameLength;

		this.frameLRC = data[index++];

		this.etx = data[index];
		// A frame ending in ETX is accepted without checking its LRC; only an ETB frame is
		// verified.
		if (this.etx != ETB) {
			if (this.etx != ETX) {
				return FRAME_ETX_ERROR;
			}
		} else {
			int nCheckLength = 6 + this.frameLength;// 检验长度包括帧类型、帧编号、数据长度、数据域和校验码
			int nLRC = CalcLRC(data, nStartOfCheck, nCheckLength);
			// Including the LRC byte, a correct frame XORs to 0; a valid ETB frame returns
			// FRAME_NOT_OVER, meaning more frames follow.
			if (nLRC == 0) {
				return FRAME_NOT_OVER;
			} else {
				return FRAME_LRC_ERROR;
			}
		}

		return FRAME_SUCCESS;
	}

	public byte getFrameType() {
		return frameType;
	}

	public void setFrameType(byte frameType) {
		this.frameType = frameType;
	}

	public short getFrameNumber() {
		return frameNumber;
	}

	public int getFrameLength() {
		return frameLength;
	}

	public byte getFrameLRC() {
		return frameLRC;
	}

	public void setFrameLRC(byte lRC) {
		frameLRC = lRC;
	}

	public byte getSTX() {
		return stx;
	}

	public byte getETX() {
		return etx;
	}

	public byte[] getFrameData() {
		return frameData;
	}

	/**
	 * Null leaves frameLength unchanged; createCommPack still treats null data as length 0.
	 */
	public void setFrameData(byte[] data) {
		this.frameData = data;
		if (this.frameData != null) {
			this.frameLength = (short) (this.frameData.length);
		}
	}

	/**
	 * Rebuilds packData from the current fields and recomputes the LRC, so a value set through
	 * setFrameLRC is replaced; ETX is kept only if the frame already ended in ETX.
	 */
	public byte[] rePackData() {
		return createCommPack(frameData, frameType, frameNumber,
				this.etx == ETX);
	}

	/**
	 * For an ETX frame the current frameLRC overwrites the LRC byte of the stored array, which is
	 * returned without a copy; an ETB frame is returned as built. For a parsed frame this is null
	 * until rePackData runs.
	 */
	public byte[] getPackData() {
		// 最后一包时将当前LRC写回包数据
		if (this.etx == ETX) {
			if (packData != null && packData.length >= 2)
				packData[packData.length - 2] = getFrameLRC();
		}
		return packData;
	}
}
