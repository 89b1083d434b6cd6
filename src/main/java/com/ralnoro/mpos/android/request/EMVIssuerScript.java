/*
 * Groups five string values used after authorization: two issuer script fields, issuer
 * authentication data, an authorization response code and an authorization code. Each has a getter
 * and setter, and each value is kept exactly as given.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

public class EMVIssuerScript implements IRequest {
    private String issuerScript71;
    private String issuerScript72;
    /**
     * Every field starts as null and stays null until its setter is called, so readers must handle
     * absent values. Setting one field never changes another.
     */
    private String issuerAuthenticationData;
    private String authorizationResponseCode;
    private String authorizationCode;
    
    public String getIssuerScript71() {
        return issuerScript71;
    }
    public void setIssuerScript71(String issuerScript71) {
        this.issuerScript71 = issuerScript71;
    }
    public String getIssuerScript72() {
        return issuerScript72;
    }
    public void setIssuerScript72(String issuerScript72) {
        this.issuerScript72 = issuerScript72;
    }
    public String getIssuerAuthenticationData() {
        return issuerAuthenticationData;
    }
    public void setIssuerAuthenticationData(String issuerAuthenticationData) {
        this.issuerAuthenticationData = issuerAuthenticationData;
    }
    public String getAuthorizationResponseCode() {
        return authorizationResponseCode;
    }
    public void setAuthorizationResponseCode(String authorizationResponseCode) {
        this.authorizationResponseCode = authorizationResponseCode;
    }
    public String getAuthorizationCode() {
        return authorizationCode;
    }
    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
