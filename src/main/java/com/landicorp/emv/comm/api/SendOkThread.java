/*
 * Runs the callback's onSendOK on a new thread, and is skipped when no callback is registered.
 */
package com.landicorp.emv.comm.api;

final class SendOkThread extends Thread {

	SendOkThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onSendOK();
		}
	}

	private CtrlHandler callbackHandler;
	
}
