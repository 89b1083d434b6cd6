package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Kind of data a transaction response carries, stored under Parameter.ResponseType.
 */
public enum ResponseType {
    CONTACT_AMOUNT_DOL,
    CONTACT_ONLINE_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    UNKNOWN
}
