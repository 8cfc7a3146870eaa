/*
 * Checks that QueryParameterEncoder escapes the comma, pipe, tilde and braces with a backslash,
 * and that QueryParameterDecoder reverses the escaping exactly.
 */
package com.calbeto.data.api.query;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QueryParameterCodecTest {

    @Test
    public void reservedCharactersAreEscapedAndRestored() {
        String value = "a,b|c~d{e}f\\g";
        String encoded = QueryParameterEncoder.encode(value);
        // The backslash before g is not doubled, so decode must leave a backslash that precedes an
        // ordinary character as it is.
        assertEquals("a\\,b\\|c\\~d\\{e\\}f\\g", encoded);
        assertEquals(value, QueryParameterDecoder.decode(encoded));
        // A lone trailing backslash has nothing to escape and survives decoding.
        assertEquals("x\\", QueryParameterDecoder.decode("x\\"));
    }
}
