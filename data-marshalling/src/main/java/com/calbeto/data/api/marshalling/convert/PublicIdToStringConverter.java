/*
 * Adds the same public-id URN prefix that PublicIdFromStringConverter strips, but only to values
 * that are not already URIs carrying a scheme.
 */
package com.calbeto.data.api.marshalling.convert;

import java.net.URI;
import java.net.URISyntaxException;

public class PublicIdToStringConverter implements ToStringConverter<String> {
    private static final String PUBLIC_ID_PREFIX = "urn:theplatform:guid:";

    @Override
    public String convertToString(String value) {
        if (requiresPublicIdConversion(value)) {
            return new StringBuilder(PUBLIC_ID_PREFIX)
                    .append(value)
                    .toString();
        } else {
            return value;
        }
    }

    private boolean requiresPublicIdConversion(String value) {
        try {
            URI uri = new URI(value);
            String uriScheme = uri.getScheme();
            // if we have any scheme treat as a uri
            return uriScheme == null || uriScheme.length() == 0;
        } catch (URISyntaxException e) {
            // Text that cannot be parsed, such as "a b" with its space, is still treated as a bare
            // id and gets the prefix.
            return true;
        }
    }
}
