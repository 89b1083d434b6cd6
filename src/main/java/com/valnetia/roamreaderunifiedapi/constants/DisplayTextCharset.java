package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character sets of the reader's display text command.
 */
public enum DisplayTextCharset {
    EMVL1,
    EMVL2
}
