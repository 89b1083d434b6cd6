/*
 * Checked exception ApduResponse throws for null or under-two-byte data.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class ResponseParseException extends Exception {
	public ResponseParseException() { super(); }
	ResponseParseException(final String message) { super(message); }
}
