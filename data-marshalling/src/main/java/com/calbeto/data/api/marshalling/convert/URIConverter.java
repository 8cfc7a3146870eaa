/*
 * Marshals a URI as its string form and parses strings back with URI.create, using the same path
 * for JSON and plain strings.
 */
package com.calbeto.data.api.marshalling.convert;

import java.net.URI;

/**
 * URI to string converting
 */
public class URIConverter extends AbstractConverter<String, URI> {
    @Override
    public MarshalledForm getMarshalledForm() {
        return MarshalledForm.String;
    }

    @Override
    public String convertToMarshalledJsonForm(URI value) {
        return value.toString();
    }

    @Override
    public URI convertFromMarshalledJsonForm(String value) {
        return convertFromString(value);
    }

    @Override
    public URI convertFromString(String value) {
        // URI.create throws the unchecked IllegalArgumentException rather than URISyntaxException
        // for malformed text, such as text containing a space.
        return URI.create(value);
    }
}
