/*
 * Receives device responses and hands each one to a ResponseUiRunnable on the UI thread; request
 * callbacks are ignored.
 */
package ralnoro;

import com.ralnoro.mpos.android.contract.IPaypadListener;
import com.ralnoro.mpos.android.contract.IRequest;
import com.ralnoro.mpos.android.paypad.PayPadResponse;

final class PaypadResponseListener implements IPaypadListener {
	
	/**
	 * Read by ResponseUiRunnable to reach the wrapper and the setup methods.
	 */
	JP plugin;
	
	PaypadResponseListener(JP plugin) {
		this.plugin = plugin;
	}

	@Override
	public final void processRequest(IRequest numRequest) {

	}

	@Override
	public final void processResponse(PayPadResponse response) {
		// Posting the work makes all wrapper updates and callbacks run on the UI thread.
		plugin.wrapper.runOnUiThread(new ResponseUiRunnable(this, response));
	}
}
