package com.valnetia.roamreaderunifiedapi.data;

import java.util.Locale;

/**
 * A certification authority public key. All values are hex text.
 */
public class PublicKey {
    private final String rid;
    private final String index;
    private final String modulus;
    private final String exponent;

    public PublicKey(String rid, String index, String modulus, String exponent) {
        this.rid = rid;
        this.index = index;
        this.modulus = modulus;
        this.exponent = exponent;
    }

    public final String getRid() {
        return rid;
    }

    public final String getIndex() {
        return index;
    }

    public final String getModulus() {
        return modulus;
    }

    public final String getExponent() {
        return exponent;
    }

    /**
     * Payload of the key commands: RID (5 bytes), index (1 byte), modulus length byte, modulus,
     * exponent length byte, exponent.
     */
    public final String getFormattedString() {
        return String.format(Locale.US, "%s%s%02X%s%02X%s", rid, index, modulus.length() / 2, modulus,
                exponent.length() / 2, exponent);
    }
}
