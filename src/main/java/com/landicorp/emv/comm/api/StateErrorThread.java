/*
 * Reports error 11 on a new thread, telling the callback that the exchange state was wrong and the
 * command should be sent again.
 */
package com.landicorp.emv.comm.api;

final class StateErrorThread extends Thread {
	
	StateErrorThread(CtrlHandler handler) {
		super();
		callbackHandler = handler;
	}

	@Override
	public final void run() {
		if (null != callbackHandler.thread.manager.callback) {
			callbackHandler.thread.manager.callback.onError(
					11,
					"Recving StateExchage state error,prompt send command again.");
		}
	}

	private CtrlHandler callbackHandler;
}
