/*
 * Adapts the communication library's calibration callback to the SDK's CalibrationListener. The
 * library's integer outcome becomes a CalibrationResult, and its CommParameter is wrapped in
 * CalibrationParameters. Information strings and progress values pass through unchanged.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CalibrateParamCallback;
import com.landicorp.emv.comm.api.CommParameter;
import com.valnetia.roamreaderunifiedapi.callback.CalibrationListener;
import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

final class CalibrationCallbackAdapter implements CalibrateParamCallback
{
	private CalibrationListener listener;
	
	CalibrationCallbackAdapter(CalibrationListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onComplete(int i, CommParameter commParameters)
	{
		CalibrationResult result;
		// Code 0 maps to Succeeded and -2 to Interrupted; -1 and every other code, such as 5,
		// report Failed.
		switch(i)
		{
			case 0:
				result = CalibrationResult.Succeeded;
				break;
			case -1:
				result = CalibrationResult.Failed;
				break;
			case -2:
				result = CalibrationResult.Interrupted;
				break;
			default:
				result = CalibrationResult.Failed;
				break;
		}
		
		listener.onComplete(result, new CalibrationParameters(commParameters));
	}

	@Override
	public final void onInformation(String s)
	{
		listener.onInformation(s);
	}

	@Override
	public final void onProgress(double v)
	{
		listener.onProgress(v);
	}
}
