/*
 * A plain holder for the three parts of the host's answer, filled through setters and read through
 * getters, with no behaviour beyond implementing IRequest.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

/**
 * The host's answer to a transaction, sent as "authenticationCode|responseCode|responseMessage".
 */
public class TransactionResponse implements IRequest{
    /**
     * Every field stays null until its setter runs, and no setter checks the value it is given.
     */
    private String authenticationCode;
    private String responseCode;
    private String responseMessage;
    public String getAuthenticationCode() {
        return authenticationCode;
    }
    public void setAuthenticationCode(String authenticationCode) {
        this.authenticationCode = authenticationCode;
    }
    public String getResponseCode() {
        return responseCode;
    }
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
    public String getResponseMessage() {
        return responseMessage;
    }
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
