/*
 * Hands received bytes to the manager callback's onReceive on a new thread, and does nothing when
 * no callback is registered.
 */
package com.landicorp.emv.comm.api;

final class ReceiveCallbackThread extends Thread {
	
	ReceiveCallbackThread(CtrlHandler handler, final byte[] data) {
		super();
		callbackHandler = handler;
		this.data = data;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onReceive(data);
		}
	}

	private final CtrlHandler callbackHandler;
	private final byte[] data;
}
