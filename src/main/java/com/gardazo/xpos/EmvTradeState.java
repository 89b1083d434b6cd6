/*
 * States that the EMV flow polls while it waits for an outside answer.
 */
package com.gardazo.xpos;

public enum EmvTradeState {
	CANCEL
	, SET
	, WAITING
}
