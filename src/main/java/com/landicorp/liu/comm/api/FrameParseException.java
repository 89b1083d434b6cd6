/*
 * Checked exception that carries an integer error type, which is set after construction and is 0
 * until then.
 */
package com.landicorp.liu.comm.api;

public class FrameParseException extends Exception {

	private int errorType;


	public FrameParseException() {

		super();

	}


	public FrameParseException(String message) {

		super(message);

	}

	public int getErrorType() {
		return errorType;
	}

	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
	

}
