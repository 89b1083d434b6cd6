/*
 * Builds a PayPadResponse that wraps a FailureResponse for a protocol key, output code and failure
 * code, taking the request type from ProtocolMapping.kpcToRequest. If any step throws, it logs the
 * exception message and returns a fallback response with no request type, the category for output
 * code "01", and a failure code converted from "98".
 */
package com.ralnoro.mpos.android.paypad;

import com.ralnoro.mpos.android.RequestType;
import com.ralnoro.mpos.android.contract.IResponse;
import com.ralnoro.mpos.android.response.FailureResponse;
import com.ralnoro.mpos.android.utils.DataTypeConverter;
import com.ralnoro.mpos.android.utils.LogUtils;
import com.ralnoro.mpos.android.utils.ProtocolMapping;

public class FailureResponseFactory {
	 
	private static IResponse failureResponse;

	public static PayPadResponse getResponseObj(String key, String outputType,
			String code) {
		try {
			ProtocolMapping.kpcToMap.get(key);
			PayPadResponse response = new PayPadResponse();
			IResponse failureResponse = new FailureResponse(code);
			// For failure code "3939" the request type stays null rather than being looked up by
			// key.
			if ("3939".equals(code)) {
				response.setRequestType(null);
			} else {
				response.setRequestType((RequestType) ProtocolMapping.kpcToRequest.get(key));
			}
			// getOutput gives null for an unmapped output code, so the category may be null
			// without reaching the catch block.
			response.setCategory(KpcProtocol.OutputType.getOutput(outputType));
			response.setResponseObj(failureResponse)
					;
			return response;

		} catch (Exception e) {
			LogUtils.write("EXCEP", e.getMessage());
			PayPadResponse response = new PayPadResponse();
			IResponse failureResponse = new FailureResponse(DataTypeConverter.stringToHexString("98"));
			response.setRequestType(null);
			response.setCategory(KpcProtocol.OutputType.getOutput("01"));
			response.setResponseObj(failureResponse);
			return response;
		}
	}

}
