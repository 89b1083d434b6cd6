/*
 * Reports a completed cancel as onError code 12 on a new thread; nothing happens when the manager
 * has no callback.
 */
package com.landicorp.emv.comm.api;

final class CancelSuccessThread extends Thread {

	CancelSuccessThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					12, "Cancel success.");
		}
	}

	private CtrlHandler callbackHandler;
}
