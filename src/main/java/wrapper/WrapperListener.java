package wrapper;

import java.util.Map;

/**
 * @category This interface is used for having the callback methods
 */
public interface WrapperListener {
	
	/**
	 * Call back method for having the Card Data
	 * 
	 * @param wrapper Wrapper class object holding all the details
	 */
	public void onCompleteReadCard(Wrapper wrapper);
	
	/**
	 * Call back method after the confirmation of transaction
	 * 
	 * @param wrapper Wrapper class object holding all the details
	 */
	public void onCompleteConfirm(Wrapper wrapper);
	
	/**
	 * Call back method when the fallback occur and the data should be re requested
	 */
	public void onFallback();
	
	/**
	 * This method is used to return the pin data retrieved through the dongle
	 * 
	 * @param wrapper wrapper
	 */
	public void onReturnPin(Wrapper wrapper);

	/**
	 * This method is used to return the dongle id retrieved through the dongle
	 * 
	 * @param id dongle id
	 */
	public void onReturnDongleID(String id);
	
	/**
	 * This method is used for having list of Devices discovered within the vicinity
	 * @param devices discovered devices
	 */
	public void onCompleteDiscovery(Map devices);

	/**
	 * This method is used for having the connection status of the dongle
	 * @param status connection status
	 */
	public void onDongleConnected(boolean status );

}
