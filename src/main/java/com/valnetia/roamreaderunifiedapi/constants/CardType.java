/*
 * How a card was read: by contact chip, by contactless chip or by magnetic stripe.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardType {
    ContactEMV,
    ContactlessEMV,
    MagneticStripe
}
