/*
 * Holds three Bluetooth connection settings (rfCommMethod, sleepTime, needPair) and converts them
 * to and from a single parameter number from 1 to 12. Any other combination maps to 0. The
 * three-argument constructor and getBluetoothParamNumber use the same lookup table to go from the
 * settings to a number. The short constructor goes the other way and expands a number back into
 * the three settings. The public bluetoothParamNumber field is written only by the constructors,
 * and the XCP setters change the settings without touching it. Because of that,
 * getBluetoothParamNumber recomputes the number from the current settings rather than reading the
 * field.
 */
package com.landicorp.liu.comm.api;

public class BluetoothCommParam implements Cloneable {
	/**
	 * Equals the count of numbered combinations, 1 through 12.
	 */
	public static final short PARAMETER_NUMBER_SIZE = 12;

	// 参数编号由 rfCommMethod、sleepTime、needPair 三者组合决定:
	// rfCommMethod 3 对应 1-4, 1 对应 5-8, 2 对应 9-12;
	// 每组内依次为 (3000,0) (1000,0) (3000,1) (1000,1)
	public static final short PARAMETER_NUMBER_DEFAULT=0;
	public static final short PARAMETER_NUMBER_1 = 1;
	public static final short PARAMETER_NUMBER_2 = 2;
	public static final short PARAMETER_NUMBER_3 = 3;
	public static final short PARAMETER_NUMBER_4 = 4;
	
	public static final short PARAMETER_NUMBER_5 = 5;
	public static final short PARAMETER_NUMBER_6 = 6;
	public static final short PARAMETER_NUMBER_7 = 7;
	public static final short PARAMETER_NUMBER_8 = 8;
        public static final short PARAMETER_NUMBER_9 = 9;
	public static final short PARAMETER_NUMBER_10 = 10;
	public static final short PARAMETER_NUMBER_11 = 11;
	
	public static final short PARAMETER_NUMBER_12 = 12;
	/**
	 * Value 13 is outside the lookup table. Passing it to the short constructor falls into the
	 * default branch, which gives the fallback settings and number 0.
	 */
	public static final short PARAMETER_NUMBER_NO_DELAY = 13;
    /**
     * Only the two table-based constructors assign this field; the no-arg constructor leaves it at
     * this initializer of 0. It goes stale after any XCP setter call, so use
     * getBluetoothParamNumber for a value that matches the current settings.
     */
    public short bluetoothParamNumber = 0;
    private short rfCommMethod;
	private short sleepTime;
	private short needPair;
    
    /**
     * All three values must match a table row exactly. For example, (1, 1000, 1) gives 8. (3,
     * 2000, 0) gives 0, because sleepTime must be exactly 3000 or 1000.
     */
    public BluetoothCommParam(short rfCommMethod,short sleepTime,short needPair) {
		super();
		this.rfCommMethod = rfCommMethod;
		this.sleepTime = sleepTime;
		this.needPair = needPair;
		
		if(needPair==0 && rfCommMethod==3 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_1;
		}
		else if(needPair==0 && rfCommMethod==3 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_2;
		}
		else if(needPair==1 && rfCommMethod==3 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_3;
		}
		else if(needPair==1 && rfCommMethod==3 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_4;
		}
		else if(needPair==0 && rfCommMethod==1 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_5;
		}
		else if(needPair==0 && rfCommMethod==1 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_6;
		}
		else if(needPair==1 && rfCommMethod==1 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_7;
		}
		else if(needPair==1 && rfCommMethod==1 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_8;
		}		
		else if(needPair==0 && rfCommMethod==2 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_9;
		}
		else if(needPair==0 && rfCommMethod==2 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_10;
		}
		else if(needPair==1 && rfCommMethod==2 && sleepTime==3000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_11;
		}
		else if(needPair==1 && rfCommMethod==2 && sleepTime==1000)
		{
			this.bluetoothParamNumber=PARAMETER_NUMBER_12;
		}
		else
		{
			// Any combination outside the table, including rfCommMethod 0 or a needPair other than
			// 0 or 1, lands here.
			this.bluetoothParamNumber=0;
		}
	}

    /**
     * Reverse of the table above. 0, 13, negative numbers and any other unknown value all give
     * rfCommMethod 0, sleepTime 1000 and needPair 1. Those fallback settings map back to 0, so a
     * round trip keeps every number from 0 to 12.
     */
    public BluetoothCommParam(short bluetoothParamNumber){
    	switch (bluetoothParamNumber) {
		case PARAMETER_NUMBER_DEFAULT:
				this.rfCommMethod=0;
				this.sleepTime=1000;
				this.needPair=1;
				this.bluetoothParamNumber=0;
			break;
		case PARAMETER_NUMBER_1:
			this.rfCommMethod=3;
			this.sleepTime=3000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_1;
			break;
		case PARAMETER_NUMBER_2:
			this.rfCommMethod=3;
			this.sleepTime=1000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_2;
			break;
		case PARAMETER_NUMBER_3:
			this.rfCommMethod=3;
			this.sleepTime=3000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_3;
			break;
		case PARAMETER_NUMBER_4:
			this.rfCommMethod=3;
			this.sleepTime=1000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_4;
			break;
		case PARAMETER_NUMBER_5:
			this.rfCommMethod=1;
			this.sleepTime=3000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_5;
			break;
		case PARAMETER_NUMBER_6:
			this.rfCommMethod=1;
			this.sleepTime=1000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_6;
			break;
		case PARAMETER_NUMBER_7:
			this.rfCommMethod=1;
			this.sleepTime=3000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_7;
			break;
		case PARAMETER_NUMBER_8:
			this.rfCommMethod=1;
			this.sleepTime=1000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_8;
			break;
		case PARAMETER_NUMBER_9:
			this.rfCommMethod=2;
			this.sleepTime=3000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_9;
			break;
		case PARAMETER_NUMBER_10:
			this.rfCommMethod=2;
			this.sleepTime=1000;
			this.needPair=0;
			this.bluetoothParamNumber=PARAMETER_NUMBER_10;
			break;
		case PARAMETER_NUMBER_11:
			this.rfCommMethod=2;
			this.sleepTime=3000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_11;
			break;
		case PARAMETER_NUMBER_12:
			this.rfCommMethod=2;
			this.sleepTime=1000;
			this.needPair=1;
			this.bluetoothParamNumber=PARAMETER_NUMBER_12;
			break;
		default:
			this.rfCommMethod=0;
			this.sleepTime=1000;
			this.needPair=1;
			this.bluetoothParamNumber=0;
			break;
		}
    }
    
    /**
     * Uses the same settings as the fallback case. bluetoothParamNumber is not assigned here and
     * stays 0.
     */
    public BluetoothCommParam(){
		super();
		this.rfCommMethod = 0;
		this.sleepTime = 1000;
		this.needPair = 1;
	}
    
	/**
	 * Same chain of checks as the three-argument constructor, but evaluated against the fields as
	 * they are now. This means it reflects any change made through the XCP setters.
	 */
	public short getBluetoothParamNumber(){
		if(needPair==0 && rfCommMethod==3 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_1;
		}
		else if(needPair==0 && rfCommMethod==3 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_2;
		}
		else if(needPair==1 && rfCommMethod==3 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_3;
		}
		else if(needPair==1 && rfCommMethod==3 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_4;
		}
		else if(needPair==0 && rfCommMethod==1 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_5;
		}
		else if(needPair==0 && rfCommMethod==1 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_6;
		}
		else if(needPair==1 && rfCommMethod==1 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_7;
		}
		else if(needPair==1 && rfCommMethod==1 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_8;
		}
		else if(needPair==0 && rfCommMethod==2 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_9;
		}
		else if(needPair==0 && rfCommMethod==2 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_10;
		}
		else if(needPair==1 && rfCommMethod==2 && sleepTime==3000)
		{
			return PARAMETER_NUMBER_11;
		}
		else if(needPair==1 && rfCommMethod==2 && sleepTime==1000)
		{
			return PARAMETER_NUMBER_12;
		}
		else
		{
			return 0;
		}
	}
    

	public short XCP_getRfCommMethod() {
		return rfCommMethod;
	}

	/**
	 * None of the three setters update bluetoothParamNumber.
	 */
	public void XCP_setRfCommMethod(short rfCommMethod) {
		this.rfCommMethod = rfCommMethod;
	}

	public short XCP_getSleepTime() {
		return sleepTime;
	}

	public void XCP_setSleepTime(short sleepTime) {
		this.sleepTime = sleepTime;
	}

	public short XCP_getNeedPair() {
		return needPair;
	}

	public void XCP_setNeedPair(short needPair) {
		this.needPair = needPair;
	}
	
	@Override
	public String toString() {
		// Prints the inherited class-name-and-hash string followed by the three settings; the
		// parameter number is not included.
		return super.toString()+" { "
				+ "rfCommMethod = "+rfCommMethod
				+",sleepTime = "+sleepTime
				+",needPair = "+needPair+" } ";
	}

	@Override
	public BluetoothCommParam clone() {
		try {
			BluetoothCommParam clone = (BluetoothCommParam) super.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
