package com.bbpos.swiper;

/**
 * The packets the swiper sends: the first byte is the format ID, the last byte the CRC8 of the
 * bytes before it. Lengths are whole packets; format 12 is measured by its pattern byte instead.
 */
enum CardFormat
{
	FORMAT_ID_1(1, 104, 1.0),
	FORMAT_ID_7(7, 85, 1.0),
	FORMAT_ID_10(10, 86, 1.0),
	FORMAT_ID_11(11, 110, 1.0),
	FORMAT_ID_12(12, -1, 1.0),
	FORMAT_ID_18(18, 69, 1.0),
	FORMAT_ID_21(21, 70, 1.0),
	FORMAT_ID_22(22, 109, 1.0),
	FORMAT_ID_28(28, 178, 1.0),
	FORMAT_ID_29(29, 111, 1.0),
	FORMAT_ID_30(30, 178, 1.0),
	FORMAT_ID_31(31, 178, 1.0),
	FORMAT_ID_32(32, 177, 1.0),
	FORMAT_ID_33(33, 120, 1.0),
	FORMAT_ID_KSN(2, 12, 0.5),
	FORMAT_ID_KSN_WITH_FIRM_VER(3, 15, 0.5),
	FORMAT_ID_KSN_WITH_FIRM_VER_AND_BATT_VOL(4, 17, 0.5),
	FORMAT_ID_SET_FID(5, 3, 0.5);

	private final int id;
	private final int packetLength;
	private final double responseTime;

	CardFormat(int id, int packetLength, double responseTime)
	{
		this.id = id;
		this.packetLength = packetLength;
		this.responseTime = responseTime;
	}

	final int getId() { return id; }

	/** Seconds the swiper may take to send this packet once asked. */
	final double getResponseTime() { return responseTime; }

	static CardFormat[] allFormats() { return values(); }

	/** -1 for an unknown ID. */
	static int getPacketLength(int id)
	{
		for (CardFormat format : values())
			if (format.id == id) return format.packetLength;
		return -1;
	}
}
