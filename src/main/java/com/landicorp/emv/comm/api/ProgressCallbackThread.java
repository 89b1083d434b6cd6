/*
 * Delivers the given bytes to the manager callback's onProgress on a new thread, doing nothing
 * when no callback is set.
 */
package com.landicorp.emv.comm.api;

final class ProgressCallbackThread extends Thread {

	private byte[] data;
	private CtrlHandler callbackHandler;

	ProgressCallbackThread(CtrlHandler handler, final byte[] data) {
		super();
		callbackHandler = handler;
		this.data = data;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onProgress(data);
		}
	}

}
