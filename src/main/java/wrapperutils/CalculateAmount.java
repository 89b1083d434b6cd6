package wrapperutils;

import com.landicorp.util.StringUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

//Defines class CalculateAmount
public class CalculateAmount {
	// Creates a log for exceptions
	private static final Logger logger = Logger.getLogger(CalculateAmount.class.getName());

	// Constructor
	private CalculateAmount() {
	}

	/**
	 * Calculates the total amount from a comma separated string.
	 *
	 * @param amount
	 *            Either a single amount, or four comma separated values: the
	 *            main amount, a discount, an amount to add, and a flag that is
	 *            "1" when the discount is a percentage. Empty or "null" values
	 *            are treated as missing. If the main amount contains
	 *            non-numeric characters, an ArithmeticException is thrown.
	 * @return The total rounded to two decimal places, as a string without
	 *         the ".".
	 */
	public static String finalAmount(String amount) {
		// A char array is created to indicate which values in the string are
		// not empty
		char[] value = { '1', '1', '1', '1' };

		// Running total
		Double amt = 0.0;

		try {
			String[] values;
			// A single non-empty value is taken as the amount itself
			if (!((values = amount.split(",")).length == 1) || values[0].trim().equals("null") || values[0].trim().equals("")) {
				// Any count other than one or four leaves amt at 0.0 and ends in the zero-total
				// exception. split drops trailing empty fields, so "12.5,,," has length 1.
				if (values.length == 4) {
					if ("null".equals(values[0].trim()) || values[0].trim().length() == 0)
						value[0] = '0';
					if ("null".equals(values[1].trim()) || values[1].trim().length() == 0)
						value[1] = '0';
					if ("null".equals(values[2].trim()) ||  values[2].trim().length() == 0)
						value[2] = '0';
					if ("null".equals(values[3].trim()) ||  values[3].trim().length() == 0)
						value[3] = '0';

					if (!StringUtil.isNumber(values[0])) {
						throw new ArithmeticException("The main amount/tip amount contains non-numeric characters");
					}
					// The four flags read as one number, e.g. 1101 means the amount to add is
					// missing. Any pattern not listed, including a missing main amount (a leading
					// '0', so "0111" parses to 111), leaves the total at 0, which is rejected
					// below.
					switch (Integer.parseInt(new String(value))) {
					case 1111:
						// All four values present: amount, discount, amount to
						// add and discount type
						Double amount_toFix = Double.valueOf(values[0].trim());
						Double tip = Double.valueOf(values[1].trim());
						Double fee = Double.valueOf(values[2].trim());

						// If the last value is 1, the discount is a percentage
						if (values[3].trim().equals("1")) {
							// Example: "200,10,5,1" gives 200 * 0.9 + 5 = 185, returned as
							// "18500".
							tip = amount_toFix * (1.0 - tip / 100.0);
							amt = tip + fee;
						} else {
							// For flat amt-based discounts, subtract
							amt = amount_toFix + fee - tip;
						}
						break;

					case 1101:
						amount_toFix = Double.valueOf(values[0].trim());
						tip = Double.valueOf(values[1].trim());
						if (values[3].trim().equals("1")) {
							amt = amount_toFix * (1.0 - tip / 100.0);
						}
						else {
							amt = amount_toFix - tip;
						}
						break;

					// Without a discount, the discount type has nothing to act on.
					case 1010:
					case 1011:
						Double amt_toFix = Double.valueOf(values[0].trim());
						Double fee_toFix = Double.valueOf(values[2].trim());
						amt = amt_toFix + fee_toFix;
						break;

					case 1000:
					case 1001:
						amt = Double.valueOf(values[0].trim());
						break;

					default:
						amt = 0.0;
						break;
					}
				}
			} else {
				amt = Double.valueOf(values[0].trim());
			}

			// Round to two decimal places
			Double amt_toFix = Math.round(amt * 100.0) / 100.0;
			if (0.0 != amt_toFix) {
				amt = amt_toFix;
			} else {
				throw new ArithmeticException("The total amount is zero. Invalid amount.");
			}

			// Formats to two decimals, with the "." excluded
			String amt_adjusted;
			// Returned value needs to be in String format
			String amount_fixed = Double.toString(amt);
			String[] amounts = amount_fixed.split("\\.");
			// Example: 18.5 becomes "1850" and 18.25 becomes "1825". Longer fractions round half
			// up on the third digit.
			switch (amounts[1].length()) {
			case 1:
				amt_adjusted = amounts[0] + amounts[1] + '0';
				break;
			case 2:
				amt_adjusted = amounts[0] + amounts[1];
				break;
			default:
				if (Character.getNumericValue(amounts[1].charAt(2)) >= 5)
					amt_adjusted = amounts[0] + Integer.toString(Integer.parseInt(amounts[1].substring(0, 2)) + 1);
				else {
					amt_adjusted = amounts[0] + amounts[1].substring(0, 2);
				}
				break;
			}

			return amt_adjusted;
		}
		// Logs and rethrows if an arithmetic exception is caught
		catch (ArithmeticException e) {
			logger.log(Level.SEVERE, "Arithmetic Exception is caught. The exception is: " + e);
			throw e;
		}
		// Logs and rethrows if a number format exception is caught
		catch (NumberFormatException e) {
			logger.log(Level.SEVERE, "NumberFormatException is caught. The exception is: " + e);
			throw e;
		}
		// Logs and throws a NullPointerException if any other exception is caught
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception is caught. The exception is: " + e);
			// Any other exception, such as from a null amount, is rethrown as a
			// NullPointerException.
			throw new NullPointerException("Exception caught: " + e.getMessage());
		}
	}
}
