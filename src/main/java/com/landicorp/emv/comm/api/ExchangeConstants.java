/*
 * Integer states of an audio-channel exchange; WAITING_RESPONSE and CANCELING equal RECEIVING and
 * CANCELLING, so one switch cannot list both of a pair.
 */
package com.landicorp.emv.comm.api;

/**
 * 音频通道交互处理的状态值<BR>
 */
final class ExchangeConstants {
	static final int IDLE = 0;
	static final int SENDING = 1;
	static final int RECEIVING = 2;
	static final int WAITING_RESPONSE = RECEIVING;
	static final int CANCELLING = 3;
	static final int CANCELING = CANCELLING;
	static final int OPENING = 4;
	static final int CLOSING = 5;
	static final int CLOSED = 6;
}
