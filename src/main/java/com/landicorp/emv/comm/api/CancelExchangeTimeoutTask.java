/*
 * Outside duplex mode, and under manager.lock, ends a cancel that is still pending: it flushes
 * pending sends, returns the state to IDLE and reports error 13 through the callback handler.
 */
package com.landicorp.emv.comm.api;

import java.util.TimerTask;

final  class CancelExchangeTimeoutTask extends TimerTask {
	private AudioJackManager manager;
	CancelExchangeTimeoutTask (AudioJackManager manager){
		this.manager = manager;
	}
	public final void run(){
		synchronized (manager.lock) {
			if (CommunicationManagerBase.CommunicationMode.MODE_DUPLEX == manager.communicationMode) {
				return;
			}
			// If the cancel already finished, the state has left CANCELLING and the task does
			// nothing.
			if (ExchangeConstants.CANCELLING == manager.state) {
				manager.mCommController.flushSending();
				manager.state = ExchangeConstants.IDLE;

				if (null != manager.callBack && null != manager.callBackHandler) {
					manager.callBackHandler.PostMessageForError(13,
                            "Cancel exchange failure.", manager.callBack);
				}
			}
		}
	}
}
