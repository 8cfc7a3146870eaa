/*
 * Pull-style JSON reader contract: callers advance token by token with nextElement, whose null
 * result the unmarshaller treats as end of input, and resolve member prefixes with getNamespace.
 */
package com.calbeto.data.api.marshalling.json.stream;

import java.io.IOException;

public interface JsonStreamReader {
    boolean allowControlCharacters();
    void setAllowControlCharacters(boolean allowControlChars);
    boolean validatePrefixes();
    void setValidatePrefixes(boolean validatePrefixes);
    JsonElement nextElement() throws IOException, JsonFormatException;
    JsonElement getElement();
    <T> T getValue();
    String getNamespace(String prefix);
    String getType(String namespace, String name);
}
