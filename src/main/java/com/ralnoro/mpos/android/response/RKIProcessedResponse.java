/*
 * Holds an RKI reply, stored as the output of hexStringToString on the constructor argument; the
 * setter replaces it without any conversion.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;

public class RKIProcessedResponse implements IResponse {

	private String rkiResponse;
	
	public RKIProcessedResponse(String rkiResponseString){
		rkiResponse=DataTypeConverter.hexStringToString(rkiResponseString);
		   
	}

	
	
	public String getRKI_Response() {
		return rkiResponse;
	}


	public void setRKI_Response(String rKI_Response) {
		rkiResponse = rKI_Response;
	}
	
}
