/*
 * Fixes which amount strings StringUtil.isNumber accepts: digits with at most one decimal point.
 */
package com.landicorp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** isNumber guards wrapperutils.CalculateAmount's main amount, which may carry decimals. */
public class StringUtilTest {

    @Test
    public void amountsWithDigitsAndOneDecimalPointAreNumbers() {
        assertTrue(StringUtil.isNumber("200"));
        assertTrue(StringUtil.isNumber("12.5"));
        assertFalse(StringUtil.isNumber("12a"));
        assertFalse(StringUtil.isNumber("1.2.3"));
        // The literal text "null" is refused like any other non-digit text, and the empty string
        // is refused too.
        assertFalse(StringUtil.isNumber("null"));
        assertFalse(StringUtil.isNumber(""));
    }
}
