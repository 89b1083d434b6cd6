/*
 * Reports a failed pairing to the manager's pairing listener, then clears that listener.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class PairFailedTask implements Runnable
{
	private RP450cDeviceManager manager;
	PairFailedTask(RP450cDeviceManager manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void run()
	{
		manager.pairingListener.onPairFailed();
		manager.pairingListener = null;
	}
}
