package com.landicorp.emv.comm.api;

/**
 * 交互处理的状态<BR>
 * 
 */
enum ExchangeState {
	/**
	 * 交互处理尚未开始<BR>
	 */
	NOTSTART,
	/**
	 * 交互处理已经开始，但尚未结束<BR>
	 */
	START,
	/**
	 * 过程已经结束<BR>
	 */
	FINISHED
}
