/*
 * Passes the wrapper's callbacks on to the MposClient and PosResponder singletons. Card-read and
 * PIN results both hand the wrapper to the client and send an SDK request. Confirmation becomes a
 * result code on the charge slip, and the discovery, fallback and connection callbacks do nothing.
 */
package wrapper;

import java.util.Map;

import app.mpos.MposClient;

import impl.PosResponder;

public class WrapperServices implements WrapperListener {

	@Override
	public void onCompleteConfirm(Wrapper wrapper) {
		
		boolean status = wrapper.getStatus();
		
    	String str = null;
    	// A status of true gives "0000" and false gives "0001"; Wrapper.confirmTransaction clears
    	// the status before calling the SDK.
    	if(status)
    		str = "0000";
    	else
    		str = "0001";
    	
    	
		MposClient.getInstance().submitChargeSlip(str);
	}

	@Override
	public void onCompleteDiscovery(Map devices) {
        	
	}

	@Override
	public void onCompleteReadCard(Wrapper wrapper) {
		MposClient client = MposClient.getInstance();
		client.setCard(wrapper);
		client.sendSdkRequest();
	}

	@Override
	public void onFallback() {
        	
	}

	@Override
	public void onReturnDongleID(String id) {
		
        	PosResponder act = PosResponder.getInstance();
        	act.sendDongleId(id);
        	
	}

	@Override
	public void onReturnPin(Wrapper wrapper) {
		// PIN results follow the same two steps as onCompleteReadCard.
		MposClient client = MposClient.getInstance();
		client.setCard(wrapper);
		client.sendSdkRequest();
	}

	@Override
	public void onDongleConnected(boolean status) {
		
	}


}
