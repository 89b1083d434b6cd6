package com.valnetia.roamreaderunifiedapi.utils;

/**
 * INVALID means the input was null or empty. RFU means the top two bits were both set.
 */
public enum EMVTagHelper$CryptogramInformationData {
    AAC,
    TC,
    ARQC,
    RFU,
    INVALID;
}
