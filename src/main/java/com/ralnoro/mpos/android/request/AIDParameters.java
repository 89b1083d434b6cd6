/*
 * Holds one set of application parameters as six strings, filled by the constructor and each
 * readable and replaceable through its own getter and setter. Nothing is parsed or checked, so the
 * stored values are exactly what callers pass in, nulls included.
 */
package com.ralnoro.mpos.android.request;

public class AIDParameters {

	private String AID;
	private String PIX;
	private String terminalAppVersion;
	private String lowestICCAppVersion;
	private String priorityIndex;
	private String appSelectionFlag;
	
	/**
	 * The first argument, rID, is stored in the field AID, so getRID and setRID read and write
	 * that same value.
	 */
	public AIDParameters(String rID, String pIX, String terminalAppVersion, String lowestICCAppVersion, String priorityIndex, String appSelectionFlag) {
		AID = rID;
		PIX = pIX;
		this.terminalAppVersion = terminalAppVersion;
		this.lowestICCAppVersion = lowestICCAppVersion;
		this.priorityIndex = priorityIndex;
		this.appSelectionFlag = appSelectionFlag;
	}
    
    public String getRID() {
        return AID;
    }
    public void setRID(String rID) {
        AID = rID;
    }
    
    public String getPIX() {
        return PIX;
    }
    public void setPIX(String pIX) {
        PIX = pIX;
    }
    
    public String getTerminalAppVersion() {
        return terminalAppVersion;
    }
    public void setTerminalAppVersion(String terminalAppVersion) {
        this.terminalAppVersion = terminalAppVersion;
    }
    
    public String getLowestICCAppVersion() {
        return lowestICCAppVersion;
    }
    public void setLowestICCAppVersion(String lowestICCAppVersion) {
        this.lowestICCAppVersion = lowestICCAppVersion;
    }
    
    public String getPriorityIndex() {
        return priorityIndex;
    }
    public void setPriorityIndex(String priorityIndex) {
        this.priorityIndex = priorityIndex;
    }
    
    public String getAppSelectionFlag() {
        return appSelectionFlag;
    }
    public void setAppSelectionFlag(String appSelectionFlag) {
        this.appSelectionFlag = appSelectionFlag;
    }
	
}
