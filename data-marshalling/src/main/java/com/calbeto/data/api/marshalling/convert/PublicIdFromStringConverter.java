/*
 * Strips the public-id URN prefix from an id string when it is present and otherwise returns the
 * string as given, so the prefix followed by "abc" becomes "abc".
 */
package com.calbeto.data.api.marshalling.convert;

public class PublicIdFromStringConverter implements FromStringConverter<String> {
    private static final String PUBLIC_ID_PREFIX = "urn:theplatform:guid:";

    @Override
    public String convertFromString(String value) {
        // A null value throws NullPointerException here.
        if (value.startsWith(PUBLIC_ID_PREFIX)) {
            return value.substring(PUBLIC_ID_PREFIX.length());
        } else {
            return value;
        }
    }
}
