/*
 * Runnable that passes a pairing code and its display text to the manager's pairing listener;
 * unlike the failed and succeeded tasks, it leaves the listener set.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class PairConfirmationTask implements Runnable
{
	private RP450cDeviceManager manager;
	private String pairingCode;
	private String displayText;
	
	PairConfirmationTask(RP450cDeviceManager manager, String pairingCode, String displayText)
	{
		this.manager = manager;
		this.pairingCode = pairingCode;
		this.displayText = displayText;
	}
	
	@Override
	public final void run()
	{
		manager.pairingListener.onPairConfirmation(pairingCode, displayText);
	}
}
