/*
 * Calls the manager callback's onTimeout on a new thread, and only when a callback exists.
 */
package com.landicorp.emv.comm.api;

final class TimeoutThread extends Thread {
	TimeoutThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onTimeout();
		}

	}

	private CtrlHandler callbackHandler;

}
