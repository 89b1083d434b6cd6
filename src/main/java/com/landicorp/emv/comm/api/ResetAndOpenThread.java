package com.landicorp.emv.comm.api;

final class ResetAndOpenThread extends Thread {
	private BluetoothManager manager;
	
	ResetAndOpenThread(BluetoothManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		// setupThread is stopped first, and only then is abortCondition opened.
		this.manager.setupThread.stop();
		this.manager.abortCondition.open();
		
	}

}
