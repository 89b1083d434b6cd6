package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IRequest;

/**
 * Implements IRequest and also wraps one, so one request can carry another inside it.
 */
public class PaypadRequest implements IRequest {

	private RequestType requestType;	
	/**
	 * Both fields start null and nothing checks what is set.
	 */
	private IRequest requestObj;

	/**
	 * This method will return the type of request
	 * 
	 * @return type of request
	 */
	public RequestType getRequestType() {
		return this.requestType;
	}

	/**
	 * This method will set the request type
	 * 
	 * @param requestType
	 */
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}	
	/**
	 * This method will return the request object
	 * 
	 * @return request object
	 */
	public IRequest getRequestObj() {
		return this.requestObj;
	}
	
	/**
	 * This method will set the request object to be sent to the pay pad
	 * 
	 * @param requestObj
	 */
	public void setRequestObj(IRequest requestObj) {
		this.requestObj = requestObj;
	}
}
