/*
 * Delivers error 13, "Cancel failed.", to the manager's callback on a new thread, and does nothing
 * when no callback is set.
 */
package com.landicorp.emv.comm.api;

final class CancelFailedThread extends Thread {

	CancelFailedThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					13, "Cancel failed.");
		}
	}

	private CtrlHandler callbackHandler;

}
