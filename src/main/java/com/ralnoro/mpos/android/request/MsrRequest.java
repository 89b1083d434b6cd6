/*
 * Holds an int time-out and an amount kept as a string with two decimal places.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.text.DecimalFormat;

public class MsrRequest implements IRequest{
    private int timeOut;
    private String amount;
    
    public int getTimeOut() {
        return timeOut;
    }
    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        // Formats the double with the pattern 0.00, so 12.5 gives "12.50" and 3 gives "3.00". The
        // decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMinimumFractionDigits(2);
        this.amount = df.format(amount);
        System.out.println("Amount in double msr request: "+this.amount);
    }
}
