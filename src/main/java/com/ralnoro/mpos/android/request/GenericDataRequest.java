/*
 * Holds a time-out string and an amount that setAmount normalizes to two decimal places.
 */
package com.ralnoro.mpos.android.request;

import com.ralnoro.mpos.android.contract.IRequest;

import java.text.DecimalFormat;

public class GenericDataRequest implements IRequest{
    private String timeOut;
    private String amount;
    
    public String getTimeOut() {
        return timeOut;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        // For example, "12.5" becomes "12.50" and "7" becomes "7.00". Extra decimals round
        // half-even, and the separator follows the default locale. Text that isn't a number throws
        // NumberFormatException.
        double d  = Double.parseDouble(amount);
        DecimalFormat df = new DecimalFormat("0.00");
        df.setMinimumFractionDigits(2);
        this.amount = df.format(d);
        System.out.println("Amount in double: GenericDataRequest"+this.amount);
    }

    public void setTimeOut(String timeOut) {
        this.timeOut = timeOut;
    }
}
