package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IPayPadResponse;
import com.ralnoro.mpos.android.contract.IResponse;

/**
 * Plain holder: all fields start null and the setters accept null. FailureResponseFactory leaves
 * requestType null for code "3939" and on any exception.
 */
public class PayPadResponse implements IPayPadResponse {
	private RequestType requestType;
	/**
	 * Holds an OutputType label such as "FailureResponse", not a KpcProtocol.category value, and
	 * is null when the output code has no mapping.
	 */
	private String category;
	private IResponse responseObj;
	
	/**
	 * This method will return the type of request sent to the pay pad
	 * 
	 * @return request type
	 */
	public RequestType getRequestType() {
		return this.requestType;
	}
	/**
	 * This method will set the request type sent to pay pad
	 * 
	 * @param requestType
	 */
	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}
	/**
	 * This method will return the category that specifies the response being an event response, 
	 * Acknowledgement response, or a response on successful completion of request. 
	 * 
	 * @return category
	 */
	public String getCategory() {
		return this.category;
	}
	/**
	 * This method will set the category of the response
	 * 
	 * @param category
	 */
	public void setCategory(String category) {
		this.category = category;
	}
	/**
	 * This method will return the response object returned from the pay pad
	 * @return response
	 */
	public IResponse getResponseObj() {
		return this.responseObj;
	}
	/**
	 * This method will set the response object from the pay pad
	 * 
	 * @param responseObj
	 */
	public void setResponseObj(IResponse responseObj) {
		this.responseObj = responseObj;
	}
	
	
}
