/*
 * Holds one public key entry as four strings: rID, index, modulus and exponent, each with a getter
 * and setter and no parsing or checks.
 */
package com.ralnoro.mpos.android.request;

public class CAPublicKey {

	private String rID;
	private String modulus;
	private String index;
	private String exponent;
	
	/**
	 * Arguments come in the order rID, index, modulus, exponent, which is not the field order, so
	 * callers must pass the index second and the modulus third.
	 */
	public CAPublicKey(String rID, String index, String modulus, String exponent) {
		this.rID = rID;
		this.index = index;
		this.modulus = modulus;
		this.exponent = exponent;
	}
    
    public String getRID() {
        return rID;
    }
    public void setRID(String rID) {
        this.rID = rID;
    }
    
    public String getModulus() {
        return modulus;
    }
    public void setModulus(String modulus) {
        this.modulus = modulus;
    }
    
    public String getIndex() {
        return index;
    }
    public void setIndex(String index) {
        this.index = index;
    }
    
    public String getExponent() {
        return exponent;
    }
    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
	
}
