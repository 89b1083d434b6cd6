package com.valnetia.roamreaderunifiedapi.constants;

/**
 * EMV data element formats: b, n, cn, a, an and ans.
 */
public enum ValueFormat {
    BINARY,
    NUMERIC,
    COMPRESSED_NUMERIC,
    ALPHABETIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS
}
