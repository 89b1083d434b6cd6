/*
 * Holds an immutable pair of strings; the constructor throws IllegalArgumentException when either
 * is null, so the getters never return null.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class KeyValuePair {

    private String key;
    private String value;

    KeyValuePair( String key, String value ) {
        if ( key == null || value == null ) {
            throw new IllegalArgumentException();
        }

        this.key   = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

}
