/*
 * Checks that CalculateAmount.finalAmount turns amount text into whole minor units. It expects a
 * lone amount times 100, or four comma-separated values (amount, discount, added sum, flag) where
 * flag 1 makes the discount a percentage.
 */
package wrapperutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CalculateAmountTest {

    @Test
    public void oneAmountBecomesMinorUnits() {
        assertEquals("10000", CalculateAmount.finalAmount("100.0"));
        assertEquals("1825", CalculateAmount.finalAmount("18.25"));
        assertEquals("1850", CalculateAmount.finalAmount(" 18.5 "));
    }

    @Test
    public void fourValuesApplyDiscountAndFee() {
        // 200 less 10 percent is 180, plus 5 gives 185, so 18500; with flag 0 the 10 comes off as
        // a sum: 200 - 10 + 5 = 195.
        assertEquals("18500", CalculateAmount.finalAmount("200,10,5,1"));
        assertEquals("19500", CalculateAmount.finalAmount("200,10,5,0"));
        // A blank or "null" value counts as nothing, so 10 percent off 200 leaves 180.
        assertEquals("18000", CalculateAmount.finalAmount("200,10,null,1"));
        assertEquals("20500", CalculateAmount.finalAmount("200,,5, "));
        assertEquals("20000", CalculateAmount.finalAmount("200, , , "));
        assertEquals("20500", CalculateAmount.finalAmount("200,,5,0"));
        assertEquals("20000", CalculateAmount.finalAmount("200,,,1"));
    }

    @Test
    public void percentageFlagWithSpacesIsStillAPercentage() {
        // Spaces around the flag still let 1 mark a percentage.
        assertEquals("18500", CalculateAmount.finalAmount("200, 10, 5, 1"));
        assertEquals("18000", CalculateAmount.finalAmount("200, 10, , 1"));
    }

    @Test
    public void zeroMissingOrBadAmountsAreRefused() {
        assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount("0"));
        // 0.001 is a tenth of a minor unit and is refused like 0.
        assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount("0.001"));
        assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount("2a,1,1,1"));
        assertThrows(ArithmeticException.class, () -> CalculateAmount.finalAmount(",10,5,1"));
        assertThrows(NumberFormatException.class, () -> CalculateAmount.finalAmount("abc"));
        assertThrows(NullPointerException.class, () -> CalculateAmount.finalAmount(null));
    }
}
