/*
 * Calls cancel3 on the manager's setupThread, then opens abortCondition, in that order, on this
 * thread rather than the starter's.
 */
package com.landicorp.emv.comm.api;

final class ResetAndOpenThread extends Thread {
	private BluetoothManager manager;
	
	ResetAndOpenThread(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		this.manager.setupThread.cancel3();
		this.manager.abortCondition.open();
		
	}

}
