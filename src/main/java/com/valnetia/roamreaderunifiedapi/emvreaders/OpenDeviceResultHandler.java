/*
 * Finishes the open-device step of a sender's session: on OPEN_DEVICE_SUCCESS it sends the
 * sender's stored command over the saved connection, and every other result, including UNKNOWN, is
 * reported as CardReaderNotConnected.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;

final class OpenDeviceResultHandler implements DeviceStatusCallback {
	private EmvCommandSender session;
	private CommunicationManagerBase manager;
	private EmvResultCallback callback;
	
	OpenDeviceResultHandler(final EmvCommandSender session, final CommunicationManagerBase manager, final EmvResultCallback callback) {
		this.session = session;
		this.manager = manager;
		this.callback = callback;
	}
	
	@Override
	public final void onDeviceStatus(final OpenDeviceResult state) {
		// A null state throws NullPointerException, as switching on a null enum does.
		switch(state) {
			case OPEN_DEVICE_SUCCESS:
				session.sendCommand(session.commandData, manager, callback);
				break;
				
			default:
				callback.onFailure(session.getCommand(), ErrorCode.CardReaderNotConnected, "", null);
		}
	}
}
