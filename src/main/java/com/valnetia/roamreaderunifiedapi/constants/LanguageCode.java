/*
 * Pairs each supported language with a two-letter code, which is returned as is or after
 * conversion by HexUtils.convertASCII2HexaDecimal.
 */
package com.valnetia.roamreaderunifiedapi.constants;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

public enum LanguageCode {
    ENGLISH("en"),
    FRENCH("fr");

    private String iso689Code;

    LanguageCode (String iso689Code) {
        this.iso689Code = iso689Code;
    }

    public final String getISO689Code() {
        return  this.iso689Code;
    }

    /**
     * The conversion runs on every call and is not cached.
     */
    public final String getISO689CodeInHex() {
        return HexUtils.convertASCII2HexaDecimal(iso689Code);
    }
}
