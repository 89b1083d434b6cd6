/*
 * Declares an IResponse type with no fields or methods of its own.
 */
package com.ralnoro.mpos.android.response;

import com.ralnoro.mpos.android.contract.IResponse;

public class RemoteKeyResponse implements IResponse{
	
}
