/*
 * Reports a successful pairing to the manager's pairing listener, then clears it, so one listener
 * serves one outcome.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class PairSucceededTask implements Runnable
{
	private RP450cDeviceManager manager;
	PairSucceededTask(RP450cDeviceManager manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void run()
	{
		manager.pairingListener.onPairSucceeded();
		manager.pairingListener = null;
	}
}
